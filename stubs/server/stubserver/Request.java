/*
 * One request to the replacement server: its host, path and parameters (query string and form body,
 * decoded in the charset the caller names), and the ways to answer it.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class Request {

	public final HttpExchange exchange;
	public final String host;
	public final String path;
	public final String method;
	/** the query string as sent, not decoded */
	public final String rawQuery;
	public final byte[] body;

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		String h = exchange.getRequestHeaders().getFirst("Host");
		this.host = h == null ? "" : h.replaceFirst(":\\d+$", "");
		this.path = exchange.getRequestURI().getRawPath();
		this.method = exchange.getRequestMethod();
		this.rawQuery = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		this.body = out.toByteArray();
	}

	/** All parameters of the query string and of a form body, decoded with the charset. */
	public Map<String, List<String>> params(String charset) {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String form = body.length > 0 && (type == null || type.contains("form-urlencoded"))
				? new String(body, StandardCharsets.ISO_8859_1) : "";
		for (String part : (rawQuery + "&" + form).split("&")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			String name = decode(eq < 0 ? part : part.substring(0, eq), charset);
			String value = eq < 0 ? "" : decode(part.substring(eq + 1), charset);
			map.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}
		return map;
	}

	public String param(String name, String charset) {
		List<String> values = params(charset).get(name);
		return values == null ? null : values.get(0);
	}

	public String param(String name) {
		return param(name, "UTF-8");
	}

	public List<String> all(String name) {
		List<String> values = params("UTF-8").get(name);
		return values == null ? new ArrayList<String>() : values;
	}

	public static String decode(String s, String charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	public void header(String name, String value) {
		exchange.getResponseHeaders().add(name, value);
	}

	public void reply(int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	public void reply(int status, String contentType, String text) throws IOException {
		reply(status, contentType + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public void text(String text) throws IOException {
		reply(200, "text/plain", text);
	}

	public void json(Object json) throws IOException {
		reply(200, "application/json", String.valueOf(json));
	}

	public void xml(String xml) throws IOException {
		reply(200, "text/xml", xml);
	}
}
