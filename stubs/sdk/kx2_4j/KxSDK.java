// Stand-in for the outside Kaixin SDK (kx2_4j): the calls of the Kaixin open API the app makes,
// sent to api.kaixin001.com (answered by the replacement server). Not a rebuild of the SDK.
package kx2_4j;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kx2_4j.http.AccessToken;
import kx2_4j.http.HttpClient;
import kx2_4j.http.PostParameter;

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
		call(false, "users/me.json", "fields", fields);
		return new User();
	}

	public long postRecord(String content, Integer saveToAlbum, String location, String lat, String lon,
			Integer syncStatus, Integer spri, String pic, String picurl) throws KxException {
		return Long.parseLong(field(call(true, "records/add.json", "content", content, "save_to_album",
				"" + saveToAlbum, "location", location, "lat", lat, "lon", lon, "sync_status", "" + syncStatus,
				"spri", "" + spri, "pic", pic, "picurl", picurl), "rid"));
	}

	// Friends, app statuses, fans and albums are not served by the replacement server.
	public List<User> getUsers(String uids, String fields, int start, int num) throws KxException {
		throw new KxException("users/show is not served");
	}

	public List<AppStatus> getAppStatus(String uids, int start, int num) throws KxException {
		throw new KxException("app/status is not served");
	}

	public boolean AddFan(String uid) throws KxException {
		throw new KxException("fans/add is not served");
	}

	public long album_create(String title, Integer privacy, String password, Integer category,
			Integer allowRepaste, String location, String description) throws KxException {
		throw new KxException("album/create is not served");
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

	/** One plain value of a flat JSON object, "" when absent. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : "";
	}
}
