// Stand-in for the forum server, which can't be had here: a small working server on this machine
// (the JDK's HTTP server and org.json). It answers the app's forum client from its own data (the
// forum's flags, members with passwords, threads with post counts, guests online) and its live
// sessions: it checks passwords, issues and ends sessions, and computes the statistics.
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer {
	public static final File DATA_FILE = new File("stubs/forumserver/forum-data.json");

	/** The forum's data; a change to it shows in the next answer. */
	public final JSONObject data;
	private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
	private final HttpServer server;

	public ForumServer(int port, JSONObject data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				JSONObject answer;
				int code = 200;
				try {
					answer = answer(exchange);
				} catch (JSONException ex) {
					code = 400;
					answer = failure(ex.getMessage());
				}
				byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(code, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	public static JSONObject load(File file) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		String request = path.substring(path.lastIndexOf('/') + 1);
		String session = exchange.getRequestHeaders().getFirst("X-Session");
		Long userId = session == null ? null : sessions.get(session);
		if (request.equals("info"))
			return success().put("data", data.getJSONObject("forum"));
		if (request.equals("login")) {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject member = member(body.optString("userName"), -1);
			if (member == null || !member.getString("password").equals(body.optString("password")))
				return failure("Wrong user name or password.");
			String newSession = UUID.randomUUID().toString();
			sessions.put(newSession, member.getLong("userId"));
			return success().put("session", newSession);
		}
		if (request.equals("logout"))
			return session != null && sessions.remove(session) != null ? success() : failure("Not signed in.");
		if (request.equals("account")) {
			if (userId == null)
				return failure("Not signed in.");
			JSONObject member = member(null, userId);
			return success().put("data", new JSONObject().put("userId", userId)
					.put("userName", member.getString("userName")).put("avatarUrl", member.optString("avatarUrl")));
		}
		if (request.equals("statistics")) {
			if ("1".equals(data.getJSONObject("forum").optString("restricted")) && userId == null)
				return failure("Sign in to see this forum's statistics.");
			return success().put("data", statistics());
		}
		return failure("Unknown request: " + path);
	}

	private JSONObject statistics() throws JSONException {
		JSONArray threads = data.getJSONArray("threads");
		long posts = 0;
		Set<Long> authors = new HashSet<Long>();
		for (int i = 0; i < threads.length(); i++) {
			posts += threads.getJSONObject(i).getLong("posts");
			authors.add(threads.getJSONObject(i).getLong("author"));
		}
		long membersOnline = new HashSet<Long>(sessions.values()).size();
		JSONObject statistics = new JSONObject().put("totalThreads", threads.length()).put("totalPosts", posts)
				.put("totalMembers", data.getJSONArray("members").length()).put("activeMembers", authors.size());
		if (data.has("guestsOnline")) {
			long guests = data.getLong("guestsOnline");
			return statistics.put("guestOnline", guests).put("totalOnline", membersOnline + guests);
		}
		return statistics.put("totalOnline", membersOnline);
	}

	/** The member with this user name, or with this id when the name is null. */
	private JSONObject member(String userName, long userId) throws JSONException {
		JSONArray members = data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject member = members.getJSONObject(i);
			if (userName != null ? member.getString("userName").equals(userName) : member.getLong("userId") == userId)
				return member;
		}
		return null;
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("success", true);
	}

	private static JSONObject failure(String message) {
		try {
			return new JSONObject().put("success", false).put("message", message);
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

}
