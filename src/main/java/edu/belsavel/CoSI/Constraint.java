package edu.belsavel.CoSI;

/**
 * A rule run by Cosi: it reads properties and sets others, and runs again whenever a property it
 * read changes.
 */
public abstract class Constraint {

	/**
	 * Each get here makes this a dependent of that property; a thrown exception goes to the
	 * listener.
	 */
	protected abstract void propagate() throws Exception;
}
