// Stand-in for the CoralWatch web API (/coralwatch/api/...): JDK HTTP server, state in memory.
// Run: java stubs/server/CoralWatchServer.java [port]  (from the project root; reefs.json beside it)

package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CoralWatchServer {

	static final String API = "/coralwatch/api";
	static final Path REEFS = Path.of("stubs/server/reefs.json");
	// survey fields that the entry steps always require
	static final String[] SURVEY_REQUIRED = { "groupName", "participatingAs", "country", "reefName",
			"date", "time", "lightCondition", "activity" };

	private final HttpServer server;
	// email -> {id, password}
	private final Map<String, String[]> users = new HashMap<>();
	// JSESSIONID -> user id
	private final Map<String, String> sessions = new HashMap<>();
	// survey id -> survey fields
	private final Map<Integer, Map<String, String>> surveys = new HashMap<>();
	private int nextUser = 1, nextSurvey = 1, nextRecord = 1;

	private CoralWatchServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(API + "/", this::handle);
		server.start();
	}

	public static CoralWatchServer start(int port) throws IOException {
		return new CoralWatchServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CoralWatchServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("CoralWatch API stand-in on http://localhost:" + s.port() + API);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(API.length());
			boolean post = ex.getRequestMethod().equals("POST");
			if (ex.getRequestMethod().equals("GET") && path.equals("/reeflocation")) {
				byte[] data = Files.readAllBytes(REEFS);
				ex.getResponseHeaders().set("Content-Type", "application/json");
				ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(data)) + "\"");
				send(ex, 200, data);
			} else if (post && path.equals("/user")) {
				register(ex, form(ex));
			} else if (post && path.equals("/login")) {
				login(ex, form(ex));
			} else if (post && path.equals("/logout")) {
				sessions.remove(session(ex));
				send(ex, 204, null);
			} else if (post && path.equals("/survey")) {
				survey(ex, form(ex));
			} else if (post && path.matches("/survey/\\d+/record")) {
				record(ex, Integer.parseInt(path.split("/")[2]), form(ex));
			} else {
				errors(ex, 404, List.of("Not found."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			errors(ex, 500, List.of("Server error."));
		} finally {
			ex.close();
		}
	}

	private void register(HttpExchange ex, Map<String, String> f) throws IOException {
		List<String> errs = new ArrayList<>();
		String email = f.get("email"), password = f.get("password");
		if (email.isBlank())
			errs.add("Email is required.");
		else if (!email.equals(f.get("email2")))
			errs.add("Emails do not match.");
		else if (users.containsKey(email))
			errs.add("This email is already registered.");
		if (password.isBlank())
			errs.add("Password is required.");
		else if (!password.equals(f.get("password2")))
			errs.add("Passwords do not match.");
		if (!errs.isEmpty()) {
			errors(ex, 400, errs);
			return;
		}
		String id = String.valueOf(nextUser++);
		users.put(email, new String[] { id, password });
		System.out.println("Stored user " + id + ": " + email + " (" + f.get("displayName") + ", " + f.get("country") + ")");
		loggedIn(ex, 201, id);
	}

	private void login(HttpExchange ex, Map<String, String> f) throws IOException {
		List<String> errs = new ArrayList<>();
		String[] user = users.get(f.get("email"));
		if (f.get("email").isBlank())
			errs.add("Email is required.");
		if (f.get("password").isBlank())
			errs.add("Password is required.");
		if (errs.isEmpty() && (user == null || !user[1].equals(f.get("password"))))
			errs.add("Email or password is incorrect.");
		if (!errs.isEmpty())
			errors(ex, 400, errs);
		else
			loggedIn(ex, 200, user[0]);
	}

	private void loggedIn(HttpExchange ex, int status, String userId) throws IOException {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, userId);
		ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
		send(ex, status, userId.getBytes(StandardCharsets.ISO_8859_1));
	}

	private void survey(HttpExchange ex, Map<String, String> f) throws IOException {
		String user = sessions.get(session(ex));
		if (user == null) {
			errors(ex, 403, List.of("Please log in."));
			return;
		}
		List<String> errs = new ArrayList<>();
		for (String name : SURVEY_REQUIRED)
			if (f.get(name).isBlank())
				errs.add("The field " + name + " is required.");
		if (!errs.isEmpty()) {
			errors(ex, 400, errs);
			return;
		}
		int id = nextSurvey++;
		surveys.put(id, f);
		System.out.println("Stored survey " + id + " of user " + user + ": " + f);
		ex.getResponseHeaders().set("Location", API + "/survey/" + id);
		send(ex, 201, null);
	}

	private void record(HttpExchange ex, int surveyId, Map<String, String> f) throws IOException {
		if (sessions.get(session(ex)) == null) {
			errors(ex, 403, List.of("Please log in."));
		} else if (!surveys.containsKey(surveyId)) {
			errors(ex, 404, List.of("Survey " + surveyId + " not found."));
		} else {
			System.out.println("Stored record " + nextRecord++ + " of survey " + surveyId + ": coralType="
					+ f.get("coralType") + ", lightest=" + f.get("lightest") + ", darkest=" + f.get("darkest"));
			send(ex, 201, null);
		}
	}

	// form fields; a missing field reads as ""
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> f = new LinkedHashMap<>() {
			@Override
			public String get(Object key) {
				return getOrDefault(key, "");
			}
		};
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			String[] kv = pair.split("=", 2);
			f.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
		}
		return f;
	}

	private static String session(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : header.split(";"))
				if (c.trim().startsWith("JSESSIONID="))
					return c.trim().substring("JSESSIONID=".length());
		return "";
	}

	private static void errors(HttpExchange ex, int status, List<String> messages) throws IOException {
		List<String> items = new ArrayList<>();
		for (String m : messages)
			items.add("{\"message\":\"" + m.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, status, ("{\"errors\":[" + String.join(",", items) + "]}").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0)
			ex.getResponseBody().write(body);
	}
}
