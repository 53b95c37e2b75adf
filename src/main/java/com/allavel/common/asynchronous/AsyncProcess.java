/*
 * Unit of work whose process method takes a parameter map and returns an int. Values stored
 * through setCallbackParameter collect in one map per instance, which getOutputparameter reads
 * back.
 */
package com.allavel.common.asynchronous;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class AsyncProcess {
	
	private Map<String, Object> outputparameter = new HashMap<String, Object>();
	
	public abstract int process(Context context, Map<String, Object> parameters) throws Exception;
	
	protected void setCallbackParameter(String name, Object obj){
		outputparameter.put(name, obj);
	}
	
	/**
	 * Returns the field itself rather than a copy, so later setCallbackParameter calls show up in
	 * it.
	 */
	public Map<String, Object> getOutputparameter() {
		return outputparameter;
	}
}
