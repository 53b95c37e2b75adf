/* Usage statistics: counts the reports per the values of the named parameters (package and partner,
 * or asset and action), answers the new count. */
package stubserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MenuStatistics implements StubServer.Handler {

	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	private final String[] keys;

	public MenuStatistics(String... keys) {
		this.keys = keys;
	}

	public void handle(Request request) throws Exception {
		StringBuilder key = new StringBuilder();
		for (String name : keys) {
			key.append(request.param(name)).append('/');
		}
		int count;
		synchronized (counts) {
			count = counts.merge(key.toString(), 1, Integer::sum);
		}
		request.json(new JSONObject().put("count", count));
	}
}
