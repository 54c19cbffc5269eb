/*
 * Checks how Cosi queues work: a constraint's own sets never requeue it, and sets made while a
 * constraint runs only queue until that run ends.
 */
package edu.belsavel.CoSI;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CosiTest {

	@Test
	public void constraintSettingWhatItReadsDoesNotQueueItself() {
		final CosiProperty<Integer> x = new CosiProperty<Integer>( 0 );
		Cosi.addConstraint( new Constraint() {
			@Override
			protected void propagate() {
				// x is 0 on the first run and becomes 1, but x's only dependent is the running
				// constraint, so nothing is queued and x never climbs to 10.
				if ( x.get() < 10 ) x.set( x.get() + 1 );
			}
		} );
		assertEquals( 1, (int) x.get() );
	}

	/**
	 * Sets made inside a constraint only queue, a waiting constraint is queued once, and an equal
	 * value queues nothing.
	 */
	@Test
	public void dependentsRerunOnceAfterTheRunningConstraintAndNotOnEqualValues() {
		final CosiProperty<Integer> n = new CosiProperty<Integer>( 0 );
		final CosiProperty<Integer> a = new CosiProperty<Integer>( 0 );
		final CosiProperty<Integer> b = new CosiProperty<Integer>( 0 );
		final CosiProperty<Integer> sum = new CosiProperty<Integer>( 0 );
		final int[] runs = { 0 };
		Cosi.addConstraint( new Constraint() {
			@Override
			protected void propagate() {
				runs[0]++;
				sum.set( a.get() + b.get() );
			}
		} );
		Cosi.addConstraint( new Constraint() {
			@Override
			protected void propagate() {
				a.set( n.get() );
				b.set( n.get() );
			}
		} );
		n.set( 3 );
		assertEquals( 6, (int) sum.get() );
		// One run comes on add and one comes after n changes; on the second add, a.set(0) and
		// b.set(0) were equal values and queued nothing.
		assertEquals( 2, runs[0] );

		a.set( 3 );
		assertEquals( 2, runs[0] );
	}
}
