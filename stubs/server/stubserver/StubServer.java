/*
 * The replacement server: one small HTTP server on 127.0.0.1:80 that answers every host the app talks to
 * (stubs/hosts maps them here through -Djdk.net.hosts.file). Each service is a Handler registered below
 * under its host and path; the data it starts from lies in stubs/data, and what the app posts is kept in memory.
 */
package stubserver;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	public interface Handler {
		void handle(Request request) throws Exception;
	}

	public static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));

	private static final Map<String, Handler> ROUTES = new LinkedHashMap<String, Handler>();
	private static HttpServer server;
	/** While set, every service answers 503, as a server that can't be reached. */
	public static volatile boolean down;
	/** While set, every request waits, as a slow server. */
	public static volatile boolean held;

	static {
		route("w.videoportal.example", "/user", new AssetVotes());
		route("w.videoportal.example", "/webservice/playurls.jsp", new AssetPlay());
		route("w.videoportal.example", "/webservice/parse.jsp", new AssetPlay.Parse());
		route("w.videoportal.example", "/media/", new AssetPlay.Media());
		route("w.videoportal.example", "/webservice/statistics.jsp", new MenuStatistics("assetid", "action"));
		route("w.videoportal.example", "/webservice/push.jsp", new AssetPush());
		route("ads.example", "/www/delivery/al.php", new AdsDelivery());
		route("ads.example", "/ksapps/kslog/i.jsp", new AdsRemoval());
		route("w.videoportal.example", "/webservice/update.jsp", new MenuUpdate());
		route("w.videoportal.example", "/webservice/active.jsp", new MenuActive());
		route("w.videoportal.example", "/webservice/usage.jsp", new MenuStatistics("packagename", "partner"));
		route("w.videoportal.example", "/webservice/family.jsp", new MenuApps("menu-family.json"));
		route("w.videoportal.example", "/webservice/exchange.jsp", new MenuApps("menu-exchange.json"));
		route("w.videoportal.example", "/user/login.jsp", new UserAccounts());
		route("w.videoportal.example", "/favorite/", new UserAccounts());
		route("w.videoportal.example", "/message/", new UserMessages());
		route("solr.videoportal.example", "/solr/spiderSchemaIndex/select/", new SolrSelect());
		route("w.videoportal.example", "/checkin/", new CheckInServer());
		route("api.kaixin001.com", "/", new KaixinApi());
		route("w.videoportal.example", "/recommend/add.jsp", new RecommendPosts());
		route("w.videoportal.example", "/recommend/wy.jsp", new RecommendFeed());
		route("w.videoportal.example", "/recommend/per.jsp", new RecommendPersonal(false));
		route("w.videoportal.example", "/recommend/notice.jsp", new RecommendPersonal(true));
		route("w.videoportal.example", "/recommend/share.jsp", new RecommendShare());
		route("w.videoportal.example", "/webservice/exttop_portal.jsp", new SolrSelect.Ranking());
		route("w.videoportal.example", "/webservice/systemconfig.jsp", new SolrSelect.Configs());
		route("w.videoportal.example", "/images/", new SolrSelect.Pictures());
	}

	/** Registers a handler for a host and a path; a path ending in '/' also takes what lies below it. */
	public static void route(String host, String path, Handler handler) {
		ROUTES.put(host + path, handler);
	}

	public static synchronized void start() throws Exception {
		// once per JVM, whichever class loader comes first
		if (server != null || System.getProperty("stubs.started") != null) {
			return;
		}
		System.setProperty("stubs.started", "true");
		server = HttpServer.create(new InetSocketAddress(System.getProperty("stubs.ip", "127.0.0.1"), 80), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			Request request = new Request(exchange);
			try {
				Handler handler = find(request.host + request.path);
				while (held) {
					Thread.sleep(10);
				}
				if (down) {
					request.reply(503, "text/plain", "down");
				} else if (handler == null) {
					request.reply(404, "text/plain", "no such service: " + request.host + request.path);
				} else {
					handler.handle(request);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				request.reply(500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		server.start();
		StubTv.start();
	}

	private static Handler find(String key) {
		Handler handler = ROUTES.get(key);
		if (handler != null) {
			return handler;
		}
		String best = null;
		for (String route : ROUTES.keySet()) {
			if (route.endsWith("/") && key.startsWith(route) && (best == null || route.length() > best.length())) {
				best = route;
			}
		}
		return best == null ? null : ROUTES.get(best);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("replacement server on 127.0.0.1:80");
	}
}
