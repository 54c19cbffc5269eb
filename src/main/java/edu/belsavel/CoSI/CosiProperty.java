package edu.belsavel.CoSI;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A value that constraints read and set. The constraints that read it are its dependents and are
 * queued again when it changes.
 */
public class CosiProperty<T> {
	/**
	 * Insertion order decides the queuing order; each constraint is held once and never removed.
	 */
	private final Set<Constraint> dependents = new LinkedHashSet<Constraint>();
	private T value;

	public CosiProperty( T iValue ) {
		this.value = iValue;
	}

	public T get() {
		Constraint running = Cosi.runningConstraint();
		Cosi.listener().valueAccessed( this, running );
		if ( running != null ) {
			dependents.add( running );
		}
		return value;
	}

	/**
	 * An equal value changes nothing; a new one queues every dependent but the running constraint
	 * and propagates.
	 */
	public void set( T iValue ) {
		// Null-safe: setting null over null does nothing.
		if ( value == null ? iValue == null : value.equals( iValue ) ) return;
		value = iValue;
		Constraint running = Cosi.runningConstraint();
		Cosi.listener().valueChanged( this, running );
		for ( Constraint dependent : dependents ) {
			// Skipping the running constraint keeps one that sets what it reads from rerunning
			// itself.
			if ( dependent != running ) {
				Cosi.queue( dependent, this );
			}
		}
		Cosi.propagate();
	}

	@Override
	public String toString() {
		return String.valueOf( value );
	}
}
