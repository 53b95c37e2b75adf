/*
 * Holds one load's rows; results is never null, because setResults swaps null for an empty list,
 * so getSize returns 0 rather than failing.
 */
package com.allavel.common.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows one load of a CommonListActivity brought back.
 */
public class CommonResultSet {
	private List results = new ArrayList();

	public void setResults(List results) {
		this.results = results == null ? new ArrayList() : results;
	}

	public List getResults() {
		return results;
	}

	public int getSize() {
		return results.size();
	}
}
