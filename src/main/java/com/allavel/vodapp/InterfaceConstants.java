/*
 * Holds, as static strings on top of BaseInterfaceConstants, the endpoints and preference keys the
 * video app uses. The list endpoints are search-index select queries that differ mainly in their
 * assetType filter code (10, 11, 12, 13, 16, the same codes GuideActivity passes to its tabs). The
 * ranking endpoints pass a type code and originType to a portal web service.
 */
package com.allavel.vodapp;

import com.allavel.common.BaseInterfaceConstants;

public class InterfaceConstants extends BaseInterfaceConstants {

	/**************************中文界面*****************************/
	public static String APP_DOWNLOAD_URL = "http://www.appvendor.example/download/KSVOD.apk";
	
	/**
	 * Each latest-list query matches all documents and filters to one assetType, platform 0 or 2
	 * and type 0. It sorts by sortrate descending and returns the first 20 rows.
	 */
	public static String LATESTMOVIELIST = "http://solr.videoportal.example/solr/spiderSchemaIndex/select/?q=*%3A*&fq=assetType%3A10&fq=platform%3A0+OR+platform%3A2&fq=type%3A0&sort=sortrate+desc&start=0&rows=20";
	public static String LATESTTVLIST = "http://solr.videoportal.example/solr/spiderSchemaIndex/select/?q=*%3A*&fq=assetType%3A11&fq=platform%3A0+OR+platform%3A2&fq=type%3A0&sort=sortrate+desc&start=0&rows=20";
	public static String LATESTZONGYILIST = "http://solr.videoportal.example/solr/spiderSchemaIndex/select/?q=*%3A*&fq=assetType%3A12&fq=platform%3A0+OR+platform%3A2&fq=type%3A0&sort=sortrate+desc&start=0&rows=20";
	/**
	 * Episode query: filters on type 1 instead of type 0, sorts newest by idx descending, and has
	 * no assetType filter in the string itself.
	 */
	public static String EPISODESLIST ="http://solr.videoportal.example/solr/spiderSchemaIndex/select/?q=*%3A*&sort=idx+desc&fq=platform%3A0+OR+platform%3A2&start=0&rows=20&fq=type%3A1";
	/**
	 * Same platform and type 1 filter, ordered by lastmodifytimestamp descending instead of idx.
	 */
	public static String ZONGYIEPISODESLIST ="http://solr.videoportal.example/solr/spiderSchemaIndex/select/?q=*%3A*&fq=platform%3A0+OR+platform%3A2&sort=lastmodifytimestamp+desc&start=0&rows=20&fq=type%3A1";
	public static String LATESTCARTOONLIST = "http://solr.videoportal.example/solr/spiderSchemaIndex/select/?q=*%3A*&fq=assetType%3A13&fq=platform%3A0+OR+platform%3A2&fq=type%3A0&sort=sortrate+desc&start=0&rows=20";
	public static String LATESTJISHILIST = "http://solr.videoportal.example/solr/spiderSchemaIndex/select/?q=*%3A*&fq=assetType%3A16&fq=platform%3A0+OR+platform%3A2&fq=type%3A0&sort=sortrate+desc&start=0&rows=20";
	public static String VOTEURL = "http://w.videoportal.example/user?action=vote";
	/**
	 * Ranking endpoints return up to 50 entries; codes 10 and 11 each have originType 1 and 2
	 * variants, while 12, 13 and 16 use originType 0.
	 */
	public static String RANKINGSERVICEURL1 = "http://w.videoportal.example/webservice/exttop_portal.jsp?type=10&originType=1&size=50";
	public static String RANKINGSERVICEURL2 = "http://w.videoportal.example/webservice/exttop_portal.jsp?type=10&originType=2&size=50";
	public static String RANKINGSERVICEURL3 = "http://w.videoportal.example/webservice/exttop_portal.jsp?type=11&originType=1&size=50";
	public static String RANKINGSERVICEURL4 = "http://w.videoportal.example/webservice/exttop_portal.jsp?type=11&originType=2&size=50";
	public static String RANKINGSERVICEURL5 = "http://w.videoportal.example/webservice/exttop_portal.jsp?type=12&originType=0&size=50";
	public static String RANKINGSERVICEURL6 = "http://w.videoportal.example/webservice/exttop_portal.jsp?type=13&originType=0&size=50";
	public static String RANKINGSERVICEURL7 = "http://w.videoportal.example/webservice/exttop_portal.jsp?type=16&originType=0&size=50";
	/**
	 * The {query} placeholder appears four times and is weighted 7 for assetName, 6 for a pinyin
	 * prefix wildcard, 6 for personnel1 and 5 for personnel2. Codes 10, 12 and 16 are kept in
	 * full, but 11 and 13 only with type 0.
	 */
	public static String SEARCHSERVICEPREFIX = "http://solr.videoportal.example/solr/spiderSchemaIndex/select/?sort=type+asc%2CassetType+asc%2Csortrate+desc&fq=platform%3A0+OR+platform%3A2&fq=assetType%3A10+OR+(assetType%3A11+AND+type%3A0)+OR+(assetType%3A13+AND+type%3A0)+OR+assetType%3A16+OR+assetType%3A12&start=0&rows=20&q=(assetName%3A{query})^7+OR+(pinyin%3A{query}*)^6+OR+(personnel1%3A{query})^6+OR+(personnel2%3A{query})^5";
	/**************************中文界面*****************************/


	public static String LASTPLAYASSET = "LAST_PLAYASSET_PREFERENCE";
	
	/**
	 * This and the next constant are preference key names, not URLs.
	 */
	public static String OFFLINE_PLAYASSET_DR = "OFFLINE_PLAYASSET_DR_PREFERENCE";
	
	public static String OFFLINE_PLAYASSET_DR_LASTTIME = "LAST_OFFLINE_DR";
	
}
