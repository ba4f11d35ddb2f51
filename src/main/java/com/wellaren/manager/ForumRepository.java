/*
 * Talks to each forum module's server by sending JSON over HttpURLConnection, and parses each
 * reply into a JSONObject. One session string is shared by all modules and sent as a header on
 * every request. Login and the account load are the calls that set or clear it. Per-module
 * ForumState objects are created lazily in a map. Calls block on the network and are meant for a
 * background thread, and the volatile fields let the main thread read what they wrote.
 */
package com.wellaren.manager;

import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.forum.ForumState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON-over-HTTP client of the forum server at a forum module's URL. It keeps one state per
 * module and one session, for the forum last given to getState or ensureState.
 */
public final class ForumRepository {
	private static final String SESSION_HEADER = "X-Session";

	private final DataManager dataManager;
	private final Map<Long, ForumState> states = new HashMap<Long, ForumState>();
	/**
	 * Set by every getState call, including those made inside ensureState and loadAccountData, and
	 * read by login.
	 */
	private long currentModuleId;
	/**
	 * Volatile because background tasks write it and other threads read it.
	 */
	public volatile String cachedSession;
	public volatile ForumState.Account cachedAccount;

	public ForumRepository(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	/** What the server answered: success, its data and its message. */
	public static final class Result<T> {
		public boolean success;
		public T data;
		public String message;
	}

	/**
	 * Synchronized so two threads asking for a new module get the same ForumState.
	 */
	public synchronized ForumState getState(long moduleId) {
		currentModuleId = moduleId;
		ForumState state = states.get(moduleId);
		if (state == null) {
			state = new ForumState(moduleId);
			states.put(moduleId, state);
		}
		return state;
	}

	/** Fetches the forum's info into its state; a failure is logged and leaves it unset. */
	public void ensureState(long moduleId) {
		ForumState state = getState(moduleId);
		try {
			// The reply's "data" object must exist, or JSONException is thrown.
			JSONObject info = request(moduleId, "GET", "info", null).getJSONObject("data");
			ForumState.ForumInfo forumInfo = new ForumState.ForumInfo();
			// An absent flag stays null, which ForumState reads as off.
			forumInfo.signUp = info.optString("signUp", null);
			forumInfo.guestPeople = info.optString("guestPeople", null);
			forumInfo.restricted = info.optString("restricted", null);
			forumInfo.messages = info.optString("messages", null);
			forumInfo.conversations = info.optString("conversations", null);
			forumInfo.search = info.optString("search", null);
			// Assigned only after every field is read, so a failure keeps the state's previous
			// forumInfo.
			state.forumInfo = forumInfo;
		} catch (IOException | JSONException ex) {
			ErrorLogger.log(ex);
		}
	}

	public boolean hasSession() {
		return cachedSession != null;
	}

	/** Signs in to the current forum and keeps the session; the data is the session. */
	public Result<String> login(String userName, String password) {
		Result<String> result = new Result<String>();
		try {
			JSONObject body = new JSONObject().put("userName", userName).put("password", password);
			JSONObject json = request(currentModuleId, "POST", "login", body);
			// The defaults leave success false and data null, so an exception yields a failed
			// Result that carries the exception's message.
			result.success = json.optBoolean("success");
			result.message = json.optString("message", null);
			if (result.success) {
				result.data = json.getString("session");
				cachedSession = result.data;
			}
		} catch (IOException | JSONException ex) {
			result.message = ex.getMessage();
		}
		return result;
	}

	/** Loads the session's account into the module's state; with no session there is none. */
	public void loadAccountData(long moduleId) {
		// getState runs even without a session, so the module is still registered and made
		// current.
		ForumState state = getState(moduleId);
		if (cachedSession == null)
			return;
		try {
			JSONObject json = request(moduleId, "GET", "account", null);
			if (!json.optBoolean("success")) {
				// A refused account request drops the session, so hasSession turns false.
				cachedSession = null;
				return;
			}
			JSONObject data = json.getJSONObject("data");
			ForumState.Account account = new ForumState.Account();
			account.userName = data.getString("userName");
			account.userId = data.getLong("userId");
			account.avatarUrl = data.optString("avatarUrl", null);
			state.account = account;
			cachedAccount = account;
		} catch (IOException | JSONException ex) {
			ErrorLogger.log(ex);
		}
	}

	/** Ends the session on the server; true when the server ended it. */
	public boolean signOut(long moduleId) {
		// With no session there is no request and the result is false.
		if (cachedSession == null)
			return false;
		try {
			return request(moduleId, "POST", "logout", null).optBoolean("success");
		} catch (IOException | JSONException ex) {
			ErrorLogger.log(ex);
			return false;
		}
	}

	public Result<ForumStatistics> getStatistics(long moduleId) {
		Result<ForumStatistics> result = new Result<ForumStatistics>();
		try {
			JSONObject json = request(moduleId, "GET", "statistics", null);
			result.success = json.optBoolean("success");
			result.message = json.optString("message", null);
			JSONObject data = json.optJSONObject("data");
			if (result.success && data != null) {
				ForumStatistics statistics = new ForumStatistics();
				statistics.totalThreads = count(data, "totalThreads");
				statistics.totalPosts = count(data, "totalPosts");
				statistics.totalMembers = count(data, "totalMembers");
				statistics.activeMembers = count(data, "activeMembers");
				statistics.totalOnline = count(data, "totalOnline");
				statistics.guestOnline = count(data, "guestOnline");
				result.data = statistics;
			}
		} catch (IOException | JSONException ex) {
			result.message = ex.getMessage();
		}
		return result;
	}

	/**
	 * Absent keys become null. A present value that can't be read as a long throws, and
	 * getStatistics turns that into a failed Result.
	 */
	private static Long count(JSONObject data, String name) throws JSONException {
		return data.has(name) ? data.getLong(name) : null;
	}

	private JSONObject request(long moduleId, String method, String path, JSONObject body)
			throws IOException, JSONException {
		// The path is appended directly to the module's forumUrl, with no separator added.
		HttpURLConnection connection = (HttpURLConnection) new URL(dataManager.getModule(moduleId).forumUrl + path)
				.openConnection();
		try {
			connection.setRequestMethod(method);
			// The connect and read timeouts are 10 seconds each, surfacing as IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Copied once so the header check and the value sent agree, even if another thread
			// changes the field.
			String session = cachedSession;
			if (session != null)
				connection.setRequestProperty(SESSION_HEADER, session);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = connection.getResponseCode();
			// Codes 400 and above read the error stream, so a server's JSON failure reply still
			// reaches the caller. If that stream is null, the code is reported as an IOException.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null)
				throw new IOException("HTTP " + code);
			try {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, including exceptions.
			connection.disconnect();
		}
	}
}
