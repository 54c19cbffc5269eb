package edu.belsavel.CoSI;

/**
 * Receives the core's activity. The constraint passed with an access or a change is the one
 * running, or null when the call comes from outside propagation.
 */
public interface CosiActivityListener {

	/** Does nothing; Cosi holds it until another listener is set. */
	CosiActivityListener NULL_LISTENER = new CosiActivityListener() {
		public void initializationComplete( Object initializedObject ) {}
		public void newDelayedInitializationObject( Object delayedObject ) {}
		public void valueAccessed( CosiProperty cosiProperty, Constraint iAccessingConstraint ) {}
		public void constraintQueued( Constraint constraint, CosiProperty cosiProperty ) {}
		public void valueChanged( CosiProperty cosiProperty, Constraint iChangingConstraint ) {}
		public void propagating( Constraint currentConstraint ) {}
		public void exceptionDuringPropagation( Constraint iConstraint, Exception iException ) {}
	};

	void initializationComplete( Object initializedObject );

	void newDelayedInitializationObject( Object delayedObject );

	/**
	 * Called on every get, also outside propagation, before the running constraint is recorded as
	 * a dependent.
	 */
	void valueAccessed( CosiProperty cosiProperty, Constraint iAccessingConstraint );

	/** The property is the one whose change queued the constraint, or null for Cosi.addConstraint. */
	void constraintQueued( Constraint constraint, CosiProperty cosiProperty );

	/**
	 * Called only for a value that differs, before its dependents are queued.
	 */
	void valueChanged( CosiProperty cosiProperty, Constraint iChangingConstraint );

	/**
	 * Called after the constraint leaves the queue and before it runs.
	 */
	void propagating( Constraint currentConstraint );

	/**
	 * The exception is not rethrown; the next queued constraint still runs.
	 */
	void exceptionDuringPropagation( Constraint iConstraint, Exception iException );
}
