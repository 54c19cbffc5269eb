/*
 * Limits a PropertyAdapter to one class: adapt checks the instance, then passes the cast object
 * and a new empty map to typedAdapt and returns that map.
 */
package edu.belsavel.CoSI.debug.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * A PropertyAdapter that applies to the instances of one class only.
 */
public abstract class TypedPropertyAdapter<T> implements PropertyAdapter {
	private final Class<T> type;

	public TypedPropertyAdapter( Class<T> iType ) {
		this.type = iType;
	}

	public Map<String, String> adapt( Object iToAdapt ) {
		// A null argument also fails isInstance and gets null.
		if ( !type.isInstance( iToAdapt ) ) return null;
		Map<String, String> targetMap = new HashMap<String, String>();
		typedAdapt( type.cast( iToAdapt ), targetMap );
		return targetMap;
	}

	protected abstract void typedAdapt( T toAdapt, Map<String, String> targetMap );
}
