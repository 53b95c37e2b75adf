/*
 * Watching and downloading (w.videoportal.example): an asset's play sources with its rating
 * (webservice/playurls.jsp?assetkey=), a source's site page resolved to its media files
 * (webservice/parse.jsp?url=) and the media files themselves (media/...). An asset has a source on each site of its sourceCode, in each quality
 * that data/asset-sites.json gives the site; there a site also says whether its files can be
 * downloaded and into how many files a video is cut (0: its pages resolve to nothing). Every media
 * file serves the placeholder data/asset-media.bin (fixed bytes, not a playable video).
 */
package stubserver;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetPlay implements StubServer.Handler {

	private static final String HOST = "http://w.videoportal.example";
	private static final Pattern PAGE = Pattern.compile(HOST + "/site/(\\w+)/(\\d+_\\d+)-(\\d+)\\.html");

	static JSONObject sites() throws Exception {
		return new JSONObject(Files.readString(StubServer.DATA.toPath().resolve("asset-sites.json")));
	}

	static JSONObject asset(String assetKey) throws Exception {
		for (JSONObject asset : SolrSelect.assets()) {
			if (asset.getString("assetKey").equals(assetKey)) {
				return asset;
			}
		}
		return null;
	}

	/** playurls.jsp */
	public void handle(Request request) throws Exception {
		JSONObject asset = asset(request.param("assetkey"));
		if (asset == null) {
			request.reply(404, "text/plain", "no such asset");
			return;
		}
		JSONObject sites = sites();
		JSONArray urls = new JSONArray();
		for (String code : asset.optString("sourceCode").split(",")) {
			JSONObject site = sites.optJSONObject(code);
			JSONArray qualities = site == null ? new JSONArray() : site.getJSONArray("qualities");
			for (int i = 0; i < qualities.length(); i++) {
				urls.put(new JSONObject().put("resourcecode", code).put("hd", qualities.getInt(i))
						.put("ipad", site.getInt("download"))
						.put("url", HOST + "/site/" + code + "/" + asset.getString("assetKey") + "-" + qualities.getInt(i) + ".html"));
			}
		}
		request.json(AssetVotes.rating(asset.optString("id"), new JSONObject()).put("urls", urls));
	}

	/** parse.jsp: the media files of a site page, none for a page no asset has */
	static class Parse implements StubServer.Handler {
		public void handle(Request request) throws Exception {
			JSONArray files = new JSONArray();
			Matcher page = PAGE.matcher(String.valueOf(request.param("url")));
			JSONObject asset = page.matches() ? asset(page.group(2)) : null;
			JSONObject site = page.matches() ? sites().optJSONObject(page.group(1)) : null;
			if (asset != null && site != null && ("," + asset.optString("sourceCode") + ",").contains("," + page.group(1) + ",")) {
				for (int n = 1; n <= site.getInt("segments"); n++) {
					files.put(HOST + "/media/" + page.group(1) + "/" + page.group(2) + "-" + page.group(3) + "-" + n + ".mp4");
				}
			}
			request.json(new JSONObject().put("valid", files.length() > 0).put("realfile", true).put("filetype", "mp4")
					.put("files", files));
		}
	}

	/** media/<site>/<assetKey>-<quality>-<n>.mp4 */
	static class Media implements StubServer.Handler {
		public void handle(Request request) throws Exception {
			request.reply(200, "video/mp4", Files.readAllBytes(StubServer.DATA.toPath().resolve("asset-media.bin")));
		}
	}
}
