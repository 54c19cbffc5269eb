/*
 * Builds a one-constraint network and prints what a GmlGraphBuilder recorded while the constraint
 * first ran and then ran again after a changed.
 */
import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiProperty;
import edu.belsavel.CoSI.debug.graph.GmlGraphBuilder;

/**
 * Keeps sum = a + b, changes a while a GmlGraphBuilder collects, then prints the graph and the sum.
 */
public class GraphExample {

	public static void main( String[] iArgs ) {
		final CosiProperty<Integer> a = new CosiProperty<Integer>( 1 );
		final CosiProperty<Integer> b = new CosiProperty<Integer>( 2 );
		final CosiProperty<Integer> sum = new CosiProperty<Integer>( 0 );

		GmlGraphBuilder builder = new GmlGraphBuilder();
		builder.startCollectingData();
		Cosi.addConstraint( new Constraint() {
			@Override
			protected void propagate() {
				sum.set( a.get() + b.get() );
			}

			@Override
			public String toString() { return "sum = a + b"; }
		} );
		// a is a dependent of the constraint, so this queues and reruns it at once, and sum is 12
		// before collection stops.
		a.set( 10 );
		builder.stopCollectionData();

		System.out.println( builder );
		System.out.println( "sum = " + sum.get() );
	}
}
