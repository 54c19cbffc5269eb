/*
 * Runs real Cosi networks while a GmlGraphBuilder collects, then checks the text it builds: node
 * and edge counts, the exact output for a clamp network, adapter keys, how normalize quotes
 * values, and that a constraint's exception text reaches standard error without stopping the
 * others.
 */
package edu.belsavel.CoSI.debug.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiProperty;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

public class GmlGraphBuilderTest {

	/**
	 * Spells an edge block exactly as the expected text has it, down to the two spaces after
	 * queueCount, so contains checks match a whole edge.
	 */
	private static String edge( int iSource, int iTarget, String iLabel, int iAccesses, int iChanges, int iQueuings ) {
		return "edge [\n  source " + iSource + "\n  target " + iTarget + "\n  label \"" + iLabel + "\"\n  accessCount " + iAccesses
				+ "\n  changeCount " + iChanges + "\n  queueCount  " + iQueuings + "\n  ]";
	}

	/**
	 * Splits on the literal part; the limit of -1 keeps trailing empty pieces, so "aXbX" split on
	 * X gives 3 pieces and a count of 2.
	 */
	private static int count( String iText, String iPart ) {
		return iText.split( Pattern.quote( iPart ), -1 ).length - 1;
	}

	/** Collects a constraint that clamps x at zero, set once inside and once outside propagation. */
	private static GmlGraphBuilder collectClamp( GmlGraphBuilder iBuilder ) {
		final CosiProperty<Integer> x = new CosiProperty<Integer>( -1 );
		iBuilder.startCollectingData();
		Cosi.addConstraint( new Constraint() {
			@Override
			protected void propagate() {
				if ( x.get() < 0 ) x.set( 0 );
			}

			@Override
			public String toString() { return "clamp"; }
		} );
		// x changes three times: clamp's first set to 0, this outside set, and clamp's rerun
		// setting 0 again; clamp reads x twice and x queues it once.
		x.set( -5 );
		iBuilder.stopCollectionData();
		return iBuilder;
	}

	@Test
	public void collectsNodesAndEdgesOnlyWhileCollecting() {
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
		} );
		a.set( 10 );
		// This read has no constraint running, and the counts below expect it to add no node or
		// edge.
		sum.get();
		builder.stopCollectionData();
		String collected = builder.toString();

		// The expected ids put the constraint at 0, a at 1 and sum at 3; the constraint reads a on
		// both runs, a queues it once, and it changes sum from 0 to 3 and then to 12.
		assertEquals( 4, count( collected, "node [" ) );
		assertEquals( 3, count( collected, "edge [" ) );
		assertTrue( collected, collected.contains( edge( 0, 1, "Accessed/Queued", 2, 0, 1 ) ) );
		assertTrue( collected, collected.contains( edge( 0, 3, "Changed", 0, 2, 0 ) ) );

		// Propagation still works after collection stops, giving sum 10 + 5 = 15.
		b.set( 5 );
		assertEquals( 15, (int) sum.get() );
		// Only the value labels may differ from what was collected before stopping.
		assertEquals( collected.replaceAll( "label \\d+\n", "" ), builder.toString().replaceAll( "label \\d+\n", "" ) );
	}

	@Test
	public void writesGmlText() {
		assertEquals( "graph [\n  comment \"Generated for CoSI\"\n"
				+ "node [\n  id 0\n  class \"Anon:Constraint\"\n  label \"clamp\"\n  type \"Constraint\"\n  ]\n"
				+ "node [\n  id 1\n  accessCount 2\n  changeCount 2\n  class \"CosiProperty\"\n  label 0\n  type \"Property\"\n  ]\n"
				+ edge( 0, 1, "Accessed/Changed/Queued", 2, 2, 1 ) + "\n]",
				collectClamp( new GmlGraphBuilder() ).toString() );
	}

	@Test
	public void addedAdapterAddsAndOverridesKeysOnItsTypeOnly() {
		GmlGraphBuilder builder = new GmlGraphBuilder().addPropertyAdapter( new TypedPropertyAdapter<CosiProperty>( CosiProperty.class ) {
			@Override
			protected void typedAdapt( CosiProperty toAdapt, Map<String, String> targetMap ) {
				targetMap.put( "unit", "cm" );
				targetMap.put( "type", "Length" );
			}
		} );
		String text = collectClamp( builder ).toString();

		// A single unit key means the adapter matched only x's node and not the constraint's.
		assertEquals( 1, count( text, "unit \"cm\"" ) );
		assertTrue( text, text.contains( "label 0\n  type \"Length\"\n  unit \"cm\"\n" ) );
		assertTrue( text, text.contains( "type \"Constraint\"" ) );
		assertFalse( text, text.contains( "type \"Property\"" ) );
	}

	@Test
	public void normalizeQuotesTextButNotNumbers() {
		assertEquals( "3.5", GmlGraphBuilder.normalize( "3.5" ) );
		assertEquals( "42", GmlGraphBuilder.normalize( "42" ) );
		assertEquals( "\"abc\"", GmlGraphBuilder.normalize( "abc" ) );
		// NaN and 1.5f are quoted even though Double.parseDouble accepts both; an already quoted
		// value is not quoted twice, inner double quotes become single quotes, and null or empty
		// gives empty quotes.
		assertEquals( "\"NaN\"", GmlGraphBuilder.normalize( "NaN" ) );
		assertEquals( "\"1.5f\"", GmlGraphBuilder.normalize( "1.5f" ) );
		assertEquals( "\"abc\"", GmlGraphBuilder.normalize( "\"abc\"" ) );
		assertEquals( "\"say 'hi'\"", GmlGraphBuilder.normalize( "say \"hi\"" ) );
		assertEquals( "\"\"", GmlGraphBuilder.normalize( null ) );
		assertEquals( "\"\"", GmlGraphBuilder.normalize( "" ) );
	}

	@Test
	public void exceptionIsReportedAndOtherConstraintsStillRun() {
		final CosiProperty<Integer> in = new CosiProperty<Integer>( 1 );
		final CosiProperty<Integer> out = new CosiProperty<Integer>( 0 );
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldErr = System.err;
		// System.err is swapped so each failure's text can be checked, and the finally restores it
		// whatever happens.
		System.setErr( new PrintStream( err, true ) );
		GmlGraphBuilder builder = new GmlGraphBuilder();
		builder.startCollectingData();
		try {
			Cosi.addConstraint( new Constraint() {
				@Override
				protected void propagate() throws Exception {
					// This fails on every run, and the message carries in's value so the runs can
					// be told apart: 1 on add, 5 after the set.
					throw new Exception( "boom " + in.get() );
				}
			} );
			Cosi.addConstraint( new Constraint() {
				@Override
				protected void propagate() {
					out.set( in.get() + 1 );
				}
			} );
			// Both constraints read in, the throwing one before it threw, so both are queued in
			// add order; the first fails again and the second still runs, making out 6.
			in.set( 5 );
		} finally {
			builder.stopCollectionData();
			System.setErr( oldErr );
		}
		assertTrue( err.toString(), err.toString().contains( "boom 1" ) );
		assertTrue( err.toString(), err.toString().contains( "boom 5" ) );
		assertEquals( 6, (int) out.get() );
	}
}
