/*
 * Holds the server endpoints and one preference file name as public static fields. Callers append
 * their query to these strings, so the ones ending in ? take parameters directly and the rest need
 * one added.
 */
package com.allavel.common;

/**
 * The fields are not final, so any code may point an endpoint elsewhere at run time, and every
 * later request follows the new value.
 */
public class BaseInterfaceConstants {

	public static String NEW_PREFS_NAME = "KS_PREFERENCE";
	public static String SYSTEMCONFIG_URL = "http://w.videoportal.example/webservice/systemconfig.jsp";

	/************************** asset pages, watch, push *****************************/
	public static String HISTORYVOTEURL = "http://w.videoportal.example/user?action=historyvote";
	public static String PUSH_URL = "http://w.videoportal.example/webservice/push.jsp";
	/** An asset's play sources and rating (assetkey=); a site page resolved to media files (url=, type=); play/download counts. */
	public static String PLAYURLS_URL = "http://w.videoportal.example/webservice/playurls.jsp";
	/**
	 * ObtainVideoService.getVideoUrl sends url= (encoded) and type= here and reads valid,
	 * realfile, filetype and files from the JSON answer.
	 */
	public static String PARSEVIDEO_URL = "http://w.videoportal.example/webservice/parse.jsp";
	/**
	 * HtmlUtil sends assettype, assetid, itemid, platform, appcode and action here, unencoded, and
	 * discards the answer.
	 */
	public static String STATISTICS_URL = "http://w.videoportal.example/webservice/statistics.jsp";
	/** The public web page of an asset, linked in share texts. */
	public static String ASSETVIEW_URL = "http://w.videoportal.example/view.jsp";

	/************************** check-in *****************************/
	public static String CHECKIN_SEARCH_PREFIXURL = "http://w.videoportal.example/checkin/search.jsp?";
	public static String CHECKIN_HINT_CONTENTURL = "http://w.videoportal.example/checkin/hint.jsp";
	/**
	 * Like the search prefix, these end in ?, so the caller's name=value pairs follow directly.
	 */
	public static String CHECKIN_ADD_PREFIXURL = "http://w.videoportal.example/checkin/add.jsp?";
	public static String CHECKIN_ADDCOMMENT_PREFIXURL = "http://w.videoportal.example/checkin/comment.jsp?";

	/************************** user: favourites, messages, friends *****************************/
	public static String ADD_MUSICFORM_URL = "http://w.videoportal.example/favorite/forms.jsp";
	public static String ADD_MUSIC2FORM_URL = "http://w.videoportal.example/favorite/items.jsp";
	public static String MYMESSAGE_RECEIVE = "http://w.videoportal.example/message/receive.jsp";
	public static String MYMESSAGE_FRIEND = "http://w.videoportal.example/message/friend.jsp";
	public static String MYMESSAGE_URL = "http://w.videoportal.example/message/message.jsp";
	public static String USER_LOGIN_URL = "http://w.videoportal.example/user/login.jsp";

	/************************** recommendations, history, housekeeping *****************************/
	public static String RECOMMEND_PER_URL = "http://w.videoportal.example/recommend/per.jsp?";
	/**
	 * These recommend endpoints end in ?, so the caller's parameters follow directly; add and
	 * share do not.
	 */
	public static String RECOMMEND_NOTICE_URL = "http://w.videoportal.example/recommend/notice.jsp?";
	public static String RECOMMEND_WY_URL = "http://w.videoportal.example/recommend/wy.jsp?";
	public static String RECOMMEND_ADD_URL = "http://w.videoportal.example/recommend/add.jsp";
	public static String SHARE_URL = "http://w.videoportal.example/recommend/share.jsp";
	public static String UPDATE_URL = "http://w.videoportal.example/webservice/update.jsp";
	/**
	 * AppActiveUtil sends partner (encoded) and packagename here and expects JSON carrying a
	 * token.
	 */
	public static String ACTIVE_URL = "http://w.videoportal.example/webservice/active.jsp";
	public static String USAGECOUNT_URL = "http://w.videoportal.example/webservice/usage.jsp";
	public static String KSFAMILY_URL = "http://w.videoportal.example/webservice/family.jsp";
	public static String EXCHANGE_URL = "http://w.videoportal.example/webservice/exchange.jsp";
}
