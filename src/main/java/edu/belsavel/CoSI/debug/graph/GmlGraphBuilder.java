/*
 * Records CoSI runtime activity as a graph and renders it as GML text. Once installed as the Cosi
 * listener, each access, change or queue event that links a constraint with a property lazily
 * creates one node per distinct object (by identity) and one undirected edge per pair, and bumps
 * counters on them. Nodes get sequential ids from a shared counter, and edges are keyed by the
 * ordered pair of node ids. toString hands the node and edge maps to GraphFormatter, which sorts
 * them and asks the registered PropertyAdapters for each node's key/value attributes.
 */
package edu.belsavel.CoSI.debug.graph;

import edu.belsavel.CoSI.Constraint;
import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiActivityListener;
import edu.belsavel.CoSI.CosiProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GmlGraphBuilder implements CosiGraphBuilder {

	public static void checkNotNull( Object o ) {
		if (o == null) throw new NullPointerException();
	}

	public static void checkNotNull( Object o, Object errorMessage ) {
		if (o == null) throw new NullPointerException(String.valueOf(errorMessage));
	}

	private final AtomicInteger currentId = new AtomicInteger(0);
	/**
	 * Identity keys give each model object its own node even when two objects are equal().
	 */
	private final Map<Object, Integer> names = new IdentityHashMap<Object, Integer>();
	private final Map<Integer, Node> nodes = new HashMap<Integer, Node>();

	/**
	 * Keys are built by edgeIdFor, so a pair of nodes maps to one edge whichever order they are
	 * passed in.
	 */
	private final Map<EdgeId, Edge> edges = new HashMap<EdgeId, Edge>();

	public GmlGraphBuilder() {
		// Order matters: GraphFormatter merges adapter output with putAll, so a later adapter
		// overwrites keys from an earlier one. COSI_PROPERTY_ADAPTER is already set here because
		// instance field initializers run before the constructor body.
		this.adapters.add( OBJECT_ADAPTER );
		this.adapters.add( COSI_PROPERTY_ADAPTER );
		this.adapters.add( CONSTRAINT_ADAPTER );
	}

	public void startCollectingData() {
		Cosi.setCosiListener( this );
	}

	public void stopCollectionData() {
		Cosi.setCosiListener( CosiActivityListener.NULL_LISTENER );
	}

	public void initializationComplete( Object initializedObject ) {}

	public void newDelayedInitializationObject( Object delayedObject ) {}

	/**
	 * Ignored when no constraint is doing the access. Otherwise the property node's own access
	 * count and the shared edge's count both go up. Arguments evaluate left to right, so a new
	 * constraint node gets its id before a new property node.
	 */
	public void valueAccessed( final CosiProperty cosiProperty, final Constraint iAccessingConstraint ) {
		if ( iAccessingConstraint != null ) {
			checkNotNull(cosiProperty);
			ensureConnection(ensureNode(iAccessingConstraint), ensureNode(cosiProperty).recordAccess()).incrementAccessCount();
		}
	}

	/**
	 * Queuing is counted only on the edge, not on the property node.
	 */
	public void constraintQueued( final Constraint constraint, final CosiProperty cosiProperty ) {
		if (cosiProperty != null) {
			checkNotNull(constraint);
			ensureConnection(ensureNode(constraint), ensureNode(cosiProperty)).incrementQueueCount();
		}
	}

	public void valueChanged(final CosiProperty cosiProperty, final Constraint iChangingConstraint ) {
		if (iChangingConstraint != null) {
			checkNotNull(cosiProperty);
			ensureConnection(ensureNode(iChangingConstraint), ensureNode(cosiProperty).recordChange()).incrementChangeCount();
		}
	}

	public void propagating( final Constraint currentConstraint ) {}

	/**
	 * Returns the existing edge for this pair, or creates and stores an empty one. A caller must
	 * increment one of its counters, or computeLabel will later throw.
	 */
	Edge ensureConnection( Node iNode1, Node iNode2 ) {
		EdgeId edgeId = edgeIdFor(iNode1, iNode2);
		Edge e = edges.get(edgeId);
		if (e == null) {
			e = new Edge(edgeId);
			edges.put(edgeId, e);
		}
		return e;
	}

	private final List<PropertyAdapter> adapters = new ArrayList<PropertyAdapter>();

	/**
	 * Returns this so calls can be chained. Adapters added here come after the three defaults, so
	 * their keys win.
	 */
	public GmlGraphBuilder addPropertyAdapter( PropertyAdapter iStringifier ) {
		adapters.add( iStringifier);
		return this;
	}

	@Override
	public String toString() {
		return new GraphFormatter(adapters).format(nodes.values(), edges.values());
	}

	/**
	 * Creates the node on first sight, taking the next id, then returns the id stored in names.
	 */
	Integer ensureName( final CosiProperty iProperty ) {
		if ( names.get(iProperty) == null ) {
			newNode(new PropertyNode(iProperty, nextNodeId()), iProperty);
		}
		return names.get(iProperty);
	}

	Integer ensureName(Constraint iConstraint) {
		if (names.get(iConstraint) == null) {
			newNode(new ConstraintNode(iConstraint, nextNodeId()), iConstraint);
		}
		return names.get(iConstraint);
	}

	private int nextNodeId() {
		return currentId.getAndIncrement();
	}

	/**
	 * Both maps must be filled together: names resolves a model to its id, and nodes resolves the
	 * id to its Node.
	 */
	void newNode( Node iNode, Object model) {
		names.put(model, iNode.getId());
		nodes.put(iNode.getId(), iNode);
	}

	PropertyNode ensureNode(CosiProperty prop) {
		return (PropertyNode) getNode( ensureName(prop) );
	}

	ConstraintNode ensureNode(Constraint constraint) {
		return (ConstraintNode) getNode( ensureName(constraint) );
	}

	/**
	 * Fails with a NullPointerException that carries the id if newNode was never run for it.
	 */
	Node getNode( final Integer nodeName ) {
		checkNotNull(nodes.get(nodeName), "Should already have a node named: "+nodeName);
		return nodes.get(nodeName);
	}

	/**
	 * 
	 * Generic utility helper class that handles the details of formatting a
	 * definition.  Uses the {@link PropertyAdapter} stringifiers to get values to include,
	 * and adds a few properties for the node/edge themselves (typically id/label).
	 */
	public static final class GraphFormatter {
		/**
		 * Sorts by ascending id, which is also creation order.
		 */
		private static final Comparator<Node> ORDER_NODES_BY_ID = new Comparator<Node>() {
			public int compare(Node o1, Node o2) {
				return o1.getId() - o2.getId();
			}
		};
		/**
		 * Sorts by first node id, then by second, so output order does not depend on HashMap
		 * iteration.
		 */
		private static final Comparator<Edge> ORDER_EDGES_BY_IDS = new Comparator<Edge>() {
			public int compare(Edge o1, Edge o2) {
				if (o1.id.node1_id == o2.id.node1_id) {
					return o1.id.node2_id - o2.id.node2_id;
				}
				return o1.id.node1_id - o2.id.node1_id;
			}
		};
		private final List<PropertyAdapter> adapters;

		public GraphFormatter(List<PropertyAdapter> iAdapters) {
			this.adapters = iAdapters;
		}

		/**
		 * Writes a header with a comment line, then every node, then every edge, and closes the
		 * outer bracket.
		 */
		String format( Collection<Node> iNodes, Collection<Edge> iEdges ) {
			StringBuffer str = new StringBuffer( "graph [\n  comment \"Generated for CoSI\"\n" );
			List<Node> sortedNodes = new ArrayList<Node>(iNodes);
			Collections.sort(sortedNodes, ORDER_NODES_BY_ID);
			for ( Node node : sortedNodes ) {
				str.append(toString(node));
				str.append("\n");
			}

			List<Edge> sortedEdges = new ArrayList<Edge>(iEdges);
			Collections.sort(sortedEdges, ORDER_EDGES_BY_IDS);
			for ( Edge edge : sortedEdges ) {
				str.append(toString(edge));
				str.append("\n");
			}

			str.append("]");

			return str.toString();
		}

		/**
		 * 
		 * @param iGetMyProperties - Instance of the class you'd like to get the stringable properties for
		 * @return A name value pair collection for all adapters that adapt the specified object.
		 */
		private Map<String, String> getProperties( Object iGetMyProperties ) {
			// A null result means the adapter does not apply. If two adapters return the same key,
			// the later one wins.
			Map<String, String> properties = new HashMap<String, String>();
			for ( PropertyAdapter adapter : adapters ) {
				Map<String, String> additionalProperties = adapter.adapt( iGetMyProperties );
				if ( additionalProperties != null ) {
					properties.putAll( additionalProperties );
				}
			}
			return properties;
		}

		/**
		 * Format the specified Node in detail.  Walk through the list of adapters and
		 * get their stringable properties from the model and add those as properties of
		 * the text representation of this node.
		 * @param iNode
		 * @return A String that describes this node and all of its adapted properties.
		 */
		String toString( Node iNode ) {
			Map<String, String> props = getProperties( iNode.getModel() );
			StringBuilder b = new StringBuilder( "node [\n  id "+iNode.id + "\n" );
			List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>( props.entrySet() );
			// Keys are sorted case-insensitively so attribute lines come out in a stable order.
			Collections.sort( entries, ENTRY_SORTER );
			for (Map.Entry<String, String> entry : entries) {
				b.append( "  ");
				// Keys are written as-is; only values pass through normalize.
				b.append( entry.getKey() + " " + GmlGraphBuilder.normalize(entry.getValue()) + "\n" );
			}
			b.append( "  ]");
			return b.toString();
		}

		String toString(Edge iEdge) {
			// Source is always the smaller node id, because of edgeIdFor, not the side that acted.
			return "edge [\n  source "+iEdge.id.node1_id + "\n  target "+ iEdge.id.node2_id + "\n  label \"" + iEdge.computeLabel() + "\"\n  accessCount " +iEdge.accesses+"\n  changeCount "+iEdge.changes+"\n  queueCount  "+iEdge.queuings+"\n  ]";
		}
	}


	private static final Comparator<Map.Entry<String, String>> ENTRY_SORTER = new Comparator<Map.Entry<String, String>>(){
		public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
			return String.CASE_INSENSITIVE_ORDER.compare( o1.getKey(), o2.getKey() );
		}
	};

	/**
	 * Normalize the string to get its best representation.
	 * If it's a number, leave it alone.
	 * Quote it to prevent errors with syntax.
	 * Replace all internal quotes with single quotes to prevent parsing error.
	 * @param iString
	 * @return a normalized string.
	 */
	public static String normalize( String iString ) {
		// Null and empty both become an empty quoted string.
		if ( iString == null || "".equals( iString ) ) { return "\"\"" ; }
		// Double quotes are swapped for single ones, since GML strings cannot hold them. A value
		// wrapped in quotes then has its outer pair turned back into double quotes, e.g. "x"
		// becomes 'x' and then "x".
		iString = iString.replaceAll( "\"", "'"  );
		if ( iString.startsWith("'") && iString.endsWith("'") ) {
			iString = iString.replaceFirst( "'", "\"" );
			int lastIndex = iString.lastIndexOf('\'');
			if (lastIndex == iString.length()-1) {
				iString = iString.substring(0, iString.length()-1) + "\"";
			}
		}
		// Text that is a GML integer or real goes out unquoted; "3.5" stays 3.5, while "abc",
		// "NaN" or "1.5f" (which Java parses but GML does not) get quotes added.
		try {
			if ( !iString.matches( "[-+]?(\\d+|(\\d+\\.\\d*|\\.\\d+)([eE][-+]?\\d+)?)" ) ) { throw new NumberFormatException( iString ); }
			Double.parseDouble(iString);
			return iString;
		} catch ( NumberFormatException e1 ) {
			try {
				Integer.parseInt(iString);
				return iString;
			} catch ( NumberFormatException e2 ) {
				// Quotes are added only where missing, so abc becomes "abc" and an already wrapped
				// "x" stays as it is.
				if ( !iString.startsWith("\"") ) { iString = "\""+iString; }
				if ( !iString.endsWith("\"") ) { iString = iString+"\""; }
				return iString;
			}
		}
	}

	static abstract class Node {
		private final Integer id;

		Node(int iId) { this.id = iId; }
		abstract Object getModel();
		@Override
		public String toString() { return "node: id "+id +" model: " +getModel(); }

		Integer getId() {
			return id;
		}
	}

	/**
	 * The counters track only accesses and changes. COSI_PROPERTY_ADAPTER reads them when the
	 * graph is rendered.
	 */
	static class PropertyNode extends Node {
		private CosiProperty model;

		private int accessCount = 0;
		private int changeCount = 0;

		PropertyNode(CosiProperty iModel, int iId) {
			super(iId);
			checkNotNull(iModel);
			this.model = iModel;
		}

		@Override
		CosiProperty getModel() { return model; }

		PropertyNode recordAccess() {
			this.accessCount++; return this;
		}

		PropertyNode recordChange() {
			this.changeCount++; return this;
		}
	}

	/**
	 * Not static, unlike PropertyNode, so each instance holds a reference to its enclosing
	 * builder.
	 */
	class ConstraintNode extends Node {
		private Constraint model;

		ConstraintNode(Constraint iModel, int iId) {
			super( iId );
			checkNotNull(iModel);
			this.model = iModel;
		}

		@Override
		Constraint getModel() { return model; }
	}

	/**
	 * Puts the smaller id first, e.g. nodes 5 and 2 give EdgeId(2, 5) either way round.
	 */
	private static EdgeId edgeIdFor(Node iNode1, Node iNode2) {
		if (iNode1.getId() < iNode2.getId()) return new EdgeId(iNode1.getId(), iNode2.getId());
		return new EdgeId(iNode2.getId(), iNode1.getId());
	}

	private static class EdgeId {
		final int node1_id, node2_id;

		public EdgeId(int iNode1Id, int iNode2Id) {
			super();
			this.node1_id = iNode1Id;
			this.node2_id = iNode2Id;
		}

		@Override
		public int hashCode() {
			// Uses the same two fields as equals, so equal ids hash alike as HashMap needs.
			return node1_id * 37+ node2_id * 13;
		}

		@Override
		public boolean equals( Object obj ) {
			if ( obj != null && obj.getClass() == this.getClass() ) {
				EdgeId that = (EdgeId) obj;
				return that.node1_id == this.node1_id
						&& that.node2_id == this.node2_id;
			}
			return false;
		}

	}

	static class Edge {
		final EdgeId id;
		int accesses = 0;
		int changes = 0;
		int queuings = 0;
		
		Edge( EdgeId iId ) { this.id = iId; }

		void incrementAccessCount() { accesses++; }
		void incrementChangeCount() { changes++; }
		void incrementQueueCount() { queuings++; }

		/**
		 * Joins the names of the nonzero counters with "/", e.g. accesses 3, changes 0, queuings 1
		 * gives "Accessed/Queued". The three listener methods always increment right after
		 * ensureConnection, so edges made there never reach the throw.
		 */
		private String computeLabel() {
			String label = "";
			String separator = "";
			if (accesses != 0) {
				label = "Accessed";
				separator = "/";
			}
			if (changes != 0) {
				label += separator+"Changed";
				separator = "/";
			}
			if (queuings != 0) {
				label += separator+"Queued";
			}
			if (label.equals("")) {
				throw new IllegalStateException(id.node1_id+" and "+id.node2_id+" were connected, but didn't interact! (bad lama)");
			}
			return label;
		}
		@Override
		public String toString() { return "edge "+ computeLabel()+" from " + id.node1_id +" to "+ id.node2_id; }
	}

	/**
	 * Anonymous classes have an empty simple name, so the superclass name is used with an "Anon:"
	 * prefix.
	 */
	private static String getClassString( Object obj ) {
		if (obj.getClass().isAnonymousClass()) {
			return "Anon:"+obj.getClass().getSuperclass().getSimpleName();
		} else {
			return obj.getClass().getSimpleName();
		}
	}

	/**
	 * Matches every model, supplying a label from its toString and a class name.
	 */
	public static final PropertyAdapter OBJECT_ADAPTER = new TypedPropertyAdapter<Object>(Object.class) {
		@Override
		protected void typedAdapt(Object toAdapt, Map<String, String> targetMap) {
			targetMap.put("label", toAdapt+"");
			targetMap.put("class", GmlGraphBuilder.getClassString(toAdapt));
		}
	};

	/**
	 * An instance field, not static, because it reads the counters through this builder's
	 * ensureNode. Its type key overrides nothing from OBJECT_ADAPTER but shares the key with
	 * CONSTRAINT_ADAPTER.
	 */
	public final PropertyAdapter COSI_PROPERTY_ADAPTER = new TypedPropertyAdapter<CosiProperty>(CosiProperty.class) {
		@Override
		protected void typedAdapt(CosiProperty toAdapt, Map<String, String> targetMap) {
			targetMap.put("type", "Property");
			targetMap.put("accessCount", ""+ensureNode(toAdapt).accessCount);
			targetMap.put("changeCount", ""+ensureNode(toAdapt).changeCount);
		}
	};

	public static final PropertyAdapter CONSTRAINT_ADAPTER = new TypedPropertyAdapter<Constraint>(Constraint.class) {
		@Override
		protected void typedAdapt(Constraint toAdapt, Map<String, String> targetMap) {
			targetMap.put("type", "Constraint");
		}
	};

	/**
	 * The exception is only printed to standard error; propagation is not stopped here.
	 */
	public void exceptionDuringPropagation( Constraint iConstraint, Exception iException ) {
		iException.printStackTrace();
	}

}
