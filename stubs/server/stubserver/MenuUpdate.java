/* Update check: answers the newest of the versions in menu-update.json (highest versionCode). */
package stubserver;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuUpdate implements StubServer.Handler {

	public static JSONArray versions;

	public MenuUpdate() {
		try {
			versions = new JSONObject(Files.readString(StubServer.DATA.toPath().resolve("menu-update.json"))).getJSONArray("versions");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void handle(Request request) throws Exception {
		JSONObject newest = null;
		for (int i = 0; i < versions.length(); i++) {
			JSONObject v = versions.getJSONObject(i);
			if (newest == null || v.getInt("versionCode") > newest.getInt("versionCode")) {
				newest = v;
			}
		}
		request.json(newest);
	}
}
