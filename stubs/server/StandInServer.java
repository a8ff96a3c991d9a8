/*
 * Stand-in for the servers the app talks to and that can't be had here: Weibo's sign-in and API
 * (api.weibo.com) and the app's own SkinAge server (savetele.aspx). JDK only. The app reaches it
 * as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it dispatches on the
 * path alone. It keeps what it is sent in memory for its life.
 *
 *   java stubs/server/StandInServer.java PORT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class StandInServer {
	/** The one account that signs in. */
	public static final String UID = "1000";

	/** Issued access token to the account it signs in. */
	public final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** "follower>followed" pairs. */
	public final Set<String> follows = ConcurrentHashMap.newKeySet();
	public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
	public final List<Path> pictures = Collections.synchronizedList(new ArrayList<>());
	/** Weibo user id to the phone number left for it. */
	public final Map<String, String> phones = new ConcurrentHashMap<>();
	/** One "path status" line for each request handled. */
	public final List<String> handled = Collections.synchronizedList(new ArrayList<>());

	private final HttpServer http;

	public StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("listening on 127.0.0.1:" + new StandInServer(Integer.parseInt(args[0])).port());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] picture = null;
		if (type.startsWith("multipart/form-data"))
			picture = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
		else
			parseForm(new String(body, StandardCharsets.UTF_8), params);

		int status = 200;
		String answer = "{}";
		String uid = tokens.get(String.valueOf(params.get("access_token")));
		if (path.equals("/oauth2/authorize")) {
			String redirect = params.get("redirect_uri");
			if (redirect == null) {
				status = 400;
				answer = "{\"error\":\"21323:redirect_uri missing\"}";
			} else {
				String token = UUID.randomUUID().toString();
				tokens.put(token, UID);
				exchange.getResponseHeaders().set("Location", redirect + "#access_token=" + token
						+ "&access_secret=" + UUID.randomUUID() + "&uid=" + UID);
				status = 302;
			}
		} else if (path.startsWith("/2/") && uid == null) {
			status = 401;
			answer = "{\"error\":\"21332:invalid_access_token\"}";
		} else if (path.equals("/2/friendships/exists.json")) {
			answer = "{\"friends\":" + follows.contains(params.get("user_a") + ">" + params.get("user_b")) + "}";
		} else if (path.equals("/2/friendships/create.json")) {
			follows.add(uid + ">" + params.get("user_id"));
			answer = "{\"id\":\"" + params.get("user_id") + "\"}";
		} else if (path.equals("/2/statuses/update.json") || path.equals("/2/statuses/upload.json")) {
			if (params.get("status") == null) {
				status = 400;
				answer = "{\"error\":\"10016:status missing\"}";
			} else {
				statuses.add(params.get("status"));
				if (picture != null) {
					Path file = Files.createTempFile("weibo-upload", ".png");
					Files.write(file, picture);
					pictures.add(file);
					System.out.println("picture " + file + " " + picture.length + " bytes");
				}
			}
		} else if (path.equals("/SkinAge/savetele.aspx")) {
			String tele = params.get("tele");
			if (tele == null || tele.isEmpty()) {
				status = 400;
				answer = "no tele";
			} else {
				phones.put(String.valueOf(params.get("user")), tele);
				answer = "ok";
			}
		} else {
			status = 404;
			answer = "{\"error\":\"not found\"}";
		}

		handled.add(path + " " + status);
		System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form != null && !form.isEmpty())
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
	}

	/** Puts the form fields into params and returns the bytes of the part that carries a file, if any. */
	private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) {
		byte[] file = null;
		// ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (split < 0 || nameAt < 0 || nameAt > split)
				continue;
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, split).contains("filename="))
				file = content;
			else
				params.put(name, new String(content, StandardCharsets.UTF_8));
		}
		return file;
	}
}
