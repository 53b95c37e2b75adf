// Stand-in for the outside Kaixin SDK (kx2_4j): the calls of the Kaixin open API the app makes,
// sent to api.kaixin001.com (answered by the replacement server). Not a rebuild of the SDK.
package kx2_4j;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kx2_4j.http.AccessToken;
import kx2_4j.http.HttpClient;
import kx2_4j.http.PostParameter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KxSDK {

	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";
	private static final String API = "http://api.kaixin001.com/";

	private final HttpClient http = new HttpClient();
	private AccessToken token;

	public void setOAuthAccessToken(AccessToken token) {
		this.token = token;
	}

	public AccessToken getOAuthAccessTokenFromPassword(String user, String pwd, String scope) throws KxException {
		String json = call(false, "oauth2/access_token", "grant_type", "password", "client_id", CONSUMER_KEY,
				"client_secret", CONSUMER_SECRET, "username", user, "password", pwd, "scope", scope);
		return new AccessToken(field(json, "access_token"), field(json, "scope"));
	}

	public long CreateDiary(String title, String content) throws KxException {
		return Long.parseLong(field(call(true, "diary/create.json", "title", title, "content", content), "did"));
	}

	public User getMyInfo(String fields) throws KxException {
		return new User(object(call(false, "users/me.json", "fields", fields)));
	}

	public long postRecord(String content, Integer saveToAlbum, String location, String lat, String lon,
			Integer syncStatus, Integer spri, String pic, String picurl) throws KxException {
		return Long.parseLong(field(call(true, "records/add.json", "content", content, "save_to_album",
				"" + saveToAlbum, "location", location, "lat", lat, "lon", lon, "sync_status", "" + syncStatus,
				"spri", "" + spri, "pic", pic, "picurl", picurl), "rid"));
	}

	public List<User> getUsers(String uids, String fields, int start, int num) throws KxException {
		List<User> users = new ArrayList<User>();
		for (JSONObject o : list(call(false, "users/show.json", "uids", uids, "fields", fields, "start", "" + start,
				"num", "" + num), "users")) {
			users.add(new User(o));
		}
		return users;
	}

	public List<AppStatus> getAppStatus(String uids, int start, int num) throws KxException {
		List<AppStatus> statuses = new ArrayList<AppStatus>();
		for (JSONObject o : list(call(false, "app/status.json", "uids", uids, "start", "" + start, "num", "" + num),
				"statuses")) {
			statuses.add(new AppStatus(o));
		}
		return statuses;
	}

	public boolean AddFan(String uid) throws KxException {
		return "1".equals(field(call(true, "fans/add.json", "uid", uid), "result"));
	}

	public long album_create(String title, Integer privacy, String password, Integer category,
			Integer allowRepaste, String location, String description) throws KxException {
		return Long.parseLong(field(call(true, "album/create.json", "title", title, "privacy", "" + privacy,
				"password", password, "category", "" + category, "allow_repaste", "" + allowRepaste, "location",
				location, "description", description), "aid"));
	}

	/** Sends name/value pairs (plus the access token) and returns the JSON answer; an "error" in it is thrown. */
	private String call(boolean post, String path, String... nv) throws KxException {
		PostParameter[] p = new PostParameter[nv.length / 2 + 1];
		for (int i = 0; i < nv.length; i += 2) {
			p[i / 2] = new PostParameter(nv[i], nv[i + 1]);
		}
		p[p.length - 1] = new PostParameter("access_token", token == null ? "" : token.getToken());
		String json = (post ? http.post(API + path, p) : http.get(API + path, p)).asString();
		if (json.contains("\"error\"")) {
			throw new KxException(field(json, "error"));
		}
		return json;
	}

	private static JSONObject object(String json) throws KxException {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			throw new KxException("bad answer: " + json);
		}
	}

	/** The objects of the array under name in a JSON answer. */
	private static List<JSONObject> list(String json, String name) throws KxException {
		JSONArray array = object(json).optJSONArray(name);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optJSONObject(i));
		}
		return list;
	}

	/** One plain value of a flat JSON object, "" when absent. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : "";
	}
}
