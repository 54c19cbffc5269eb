package edu.belsavel.CoSI.debug.graph;

import edu.belsavel.CoSI.CosiActivityListener;

/**
 * A listener that builds a graph of the activity it is told of.
 */
public interface CosiGraphBuilder extends CosiActivityListener {
}
