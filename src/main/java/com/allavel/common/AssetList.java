/*
 * Collects one or more result pages in order: the SAX handler adds rows and sets the total, and a
 * later page is merged in with appendList.
 */
package com.allavel.common;

import java.util.ArrayList;

/**
 * One page of a Solr answer, in its order, and the total that matched (numFound).
 */
public class AssetList {

	private final ArrayList<VideoAsset> list = new ArrayList<VideoAsset>();
	private int totalResultCount = 0;

	public int getTotalResultCount() {
		return totalResultCount;
	}

	public void setTotalResultCount(int totalResultCount) {
		this.totalResultCount = totalResultCount;
	}

	public int getCurrentItemCount() {
		return list.size();
	}

	public VideoAsset get(int i) {
		return list.get(i);
	}

	public void add(VideoAsset asset) {
		list.add(asset);
	}

	public void remove(int i) {
		list.remove(i);
	}

	/** The list itself, which adapters hold. */
	public ArrayList<VideoAsset> getList() {
		return list;
	}

	public void clear() {
		list.clear();
	}

	/** Adds the other page's rows, and takes its total. */
	public void appendList(AssetList other) {
		// E.g. 20 rows with total 57, plus a second page of 20 rows, gives 40 rows with total 57.
		list.addAll(other.list);
		totalResultCount = other.totalResultCount;
	}
}
