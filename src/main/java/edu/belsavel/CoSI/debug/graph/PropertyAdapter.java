package edu.belsavel.CoSI.debug.graph;

import java.util.Map;

/**
 * Gives the node properties to write for an object.
 */
public interface PropertyAdapter {

	/** @return the properties to add for iToAdapt, or null when this adapter does not apply to it. */
	Map<String, String> adapt( Object iToAdapt );
}
