/* An app list (family or recommended software) from its data file, leaving out the asking app itself. */
package stubserver;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuApps implements StubServer.Handler {

	private final JSONArray apps;

	public MenuApps(String file) {
		try {
			apps = new JSONObject(Files.readString(StubServer.DATA.toPath().resolve(file))).getJSONArray("apps");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void handle(Request request) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < apps.length(); i++) {
			if (!apps.getJSONObject(i).getString("packagename").equals(request.param("packagename"))) {
				list.put(apps.getJSONObject(i));
			}
		}
		request.json(new JSONObject().put("apps", list));
	}
}
