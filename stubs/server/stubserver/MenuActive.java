/* Activation: registers an install with its partner and answers the record with a new token. */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class MenuActive implements StubServer.Handler {

	public static final List<JSONObject> installs = new ArrayList<JSONObject>();

	public void handle(Request request) throws Exception {
		String partner = request.param("partner");
		String packagename = request.param("packagename");
		if (partner == null || partner.isEmpty() || packagename == null) {
			request.reply(400, "text/plain", "partner and packagename wanted");
			return;
		}
		JSONObject install = new JSONObject().put("token", UUID.randomUUID().toString().replace("-", ""))
				.put("partner", partner).put("packagename", packagename).put("activetime", System.currentTimeMillis());
		synchronized (installs) {
			installs.add(install);
		}
		request.json(install);
	}
}
