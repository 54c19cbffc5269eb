package edu.belsavel.CoSI;

import java.util.LinkedList;

/**
 * The propagation core: runs queued constraints one at a time and reports what happens to its
 * listener.
 */
public final class Cosi {
	private static final LinkedList<Constraint> queue = new LinkedList<Constraint>();
	private static CosiActivityListener listener = CosiActivityListener.NULL_LISTENER;
	/**
	 * Non-null only while a constraint runs; get records it as a dependent and set skips requeuing
	 * it.
	 */
	private static Constraint running;

	private Cosi() {}

	public static void setCosiListener( CosiActivityListener iListener ) {
		listener = iListener;
	}

	public static void addConstraint( Constraint iConstraint ) {
		// A null cause marks a constraint added from outside.
		queue( iConstraint, null );
		propagate();
	}

	static CosiActivityListener listener() {
		return listener;
	}

	static Constraint runningConstraint() {
		return running;
	}

	/**
	 * Every queuing is reported, but a constraint already waiting keeps its place and is not
	 * queued twice.
	 */
	static void queue( Constraint iConstraint, CosiProperty iCause ) {
		listener.constraintQueued( iConstraint, iCause );
		if ( !queue.contains( iConstraint ) ) {
			queue.add( iConstraint );
		}
	}

	/**
	 * Runs the queue in order until it is empty. Called while a constraint runs, it returns at
	 * once and the running loop picks the work up. An exception from one constraint is reported
	 * and the rest still run.
	 */
	static void propagate() {
		// A set inside a running constraint only queues; returning here keeps constraints from
		// nesting.
		if ( running != null ) return;
		while ( !queue.isEmpty() ) {
			running = queue.removeFirst();
			listener.propagating( running );
			try {
				running.propagate();
			} catch ( Exception e ) {
				listener.exceptionDuringPropagation( running, e );
			} finally {
				// Cleared even after an exception, so later sets from outside run the queue again.
				running = null;
			}
		}
	}
}
