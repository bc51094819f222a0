package mimo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the MIMO SMS server, not the server itself: a small replacement that answers the requests of the
 * library as ../shared/API.md describes, with its state in memory, on this machine only. The OTP and recovery
 * codes that the real server sends by SMS are printed on the console, and {@link #lastCode(String)} gives them to
 * tests. Start it with {@code main(port)}, or {@link #start(int)} from a test.
 */
public class MimoServer {

	static final String CONTEXT = "/mimosms/v1";

	/** A refusal: the HTTP status and the details that the library reads */
	static class Refusal extends Exception {
		final int status;

		Refusal(int status, String details) {
			super(details);
			this.status = status;
		}
	}

	/** One path's work: returns a JSONObject, a JSONArray, bytes, or null for an empty object */
	interface Handler {
		Object handle(Call call) throws Refusal, IOException;
	}

	/** An account and everything it keeps */
	static class Account {
		JSONObject user;
		boolean disabled;
		byte[] photo;
	}

	/** One request: its query, its body, and the account its token names */
	class Call {
		final Map<String, String> query = new HashMap<>();
		final byte[] body;
		final String contentType;

		Call(HttpExchange exchange) throws IOException {
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					query.put(pair.substring(0, equals),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
			body = exchange.getRequestBody().readAllBytes();
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		}

		String param(String name) throws Refusal {
			String value = query.get(name);
			if (value == null || value.isEmpty())
				throw new Refusal(400, "Parameter " + name + " is required");
			return value;
		}

		/** The first file of a multipart body, the boundary taken from the Content-Type */
		byte[] file() throws Refusal {
			int at = contentType == null ? -1 : contentType.indexOf("boundary=");
			if (at < 0)
				throw new Refusal(400, "A multipart file is required");
			String boundary = "--" + contentType.substring(at + 9);
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
			int end = text.indexOf("\r\n" + boundary, start);
			if (start < 4 || end < 0)
				throw new Refusal(400, "A multipart file is required");
			return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
		}

		JSONObject json() {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		}

		Account account() throws Refusal {
			Account account = tokens.get(query.get("token"));
			if (account == null)
				throw new Refusal(401, "Invalid or expired token");
			return account;
		}
	}

	final Map<String, Handler> routes = new HashMap<>();
	final Map<String, Account> accounts = new HashMap<>();
	final Map<String, Account> tokens = new HashMap<>();
	final Map<String, String> codes = new HashMap<>();
	final Random random = new Random();
	HttpServer http;

	MimoServer() {
		routes.put("/user/login", call -> {
			JSONObject login = call.json();
			Account account = accounts.get(login.optString("username"));
			if (account == null || !account.user.optString("password").equals(login.optString("password")))
				throw new Refusal(401, "Invalid username or password");
			if (account.disabled)
				throw new Refusal(403, "Account is disabled");
			String token = UUID.randomUUID().toString();
			tokens.put(token, account);
			return new JSONObject().put("token", token);
		});
		routes.put("/user/logout", call -> {
			call.account();
			tokens.remove(call.query.get("token"));
			return null;
		});
		routes.put("/user/exist", call -> new JSONObject().put("exist", accounts.containsKey(call.param("username"))));
		routes.put("/admin/otp/generate", call -> sendCode(call.param("phone"), "OTP code"));
		routes.put("/admin/otp/validate", call -> {
			checkCode(call.param("phone"), call.param("code"));
			return null;
		});
		routes.put("/user/add", call -> {
			JSONObject user = call.json();
			String phone = user.optString("phone");
			if (phone.isEmpty() || user.optString("password").isEmpty())
				throw new Refusal(400, "Phone and password are required");
			if (accounts.containsKey(phone))
				throw new Refusal(409, "Phone " + phone + " is already registered");
			Account account = new Account();
			account.user = user;
			accounts.put(phone, account);
			return null;
		});
		routes.put("/user/recover", call -> {
			String username = call.param("username");
			if (!accounts.containsKey(username))
				throw new Refusal(404, "User " + username + " not found");
			return sendCode(username, "Recovery code");
		});
		routes.put("/user/recover/password", call -> {
			JSONObject recover = call.json();
			String username = recover.optString("username");
			checkCode(username, recover.optString("otpCode"));
			accounts.get(username).user.put("password", password(recover));
			return null;
		});
		for (String field : new String[] { "name", "gender", "birthday", "province", "city", "type" })
			routes.put("/user/edit/" + field, call -> {
				String value = call.param(field);
				call.account().user.put(field, field.equals("birthday") ? day(value) : value);
				return null;
			});
		routes.put("/user/edit/password", call -> {
			call.account().user.put("password", password(call.json()));
			return null;
		});
		routes.put("/user/disable", call -> {
			call.account().disabled = true;
			return null;
		});
		routes.put("/user/list-one", call -> {
			JSONObject user = new JSONObject(call.account().user.toMap());
			user.remove("password");
			return user;
		});
		routes.put("/file/upload/photo", call -> {
			call.account().photo = call.file();
			return null;
		});
		routes.put("/file/download/photo", call -> {
			if (call.account().photo == null)
				throw new Refusal(404, "Photo not found");
			return call.account().photo;
		});
	}

	/** The day that yyyyMMdd names, in milliseconds */
	static long day(String value) throws Refusal {
		try {
			return new SimpleDateFormat("yyyyMMdd").parse(value).getTime();
		} catch (ParseException e) {
			throw new Refusal(400, "Date " + value + " is not yyyyMMdd");
		}
	}

	/** Makes a 6-digit code for a phone and prints it, where the real server sends an SMS */
	JSONObject sendCode(String phone, String what) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(phone, code);
		System.out.println(what + " for " + phone + ": " + code);
		return new JSONObject();
	}

	void checkCode(String phone, String code) throws Refusal {
		if (!code.equals(codes.get(phone)))
			throw new Refusal(400, "Invalid code for " + phone);
	}

	static String password(JSONObject body) throws Refusal {
		String password = body.optString("newPassword");
		if (password.isEmpty() || !password.equals(body.optString("confirmPassword")))
			throw new Refusal(400, "Passwords are empty or do not match");
		return password;
	}

	/** For tests: the last OTP or recovery code sent to a phone */
	public String lastCode(String phone) {
		return codes.get(phone);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Starts the stand-in on this machine's loopback address; port 0 takes a free port */
	public static MimoServer start(int port) throws IOException {
		MimoServer server = new MimoServer();
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext(CONTEXT + "/", server::serve);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		try {
			Handler handler = routes.get(exchange.getRequestURI().getPath().substring(CONTEXT.length()));
			if (handler == null)
				throw new Refusal(404, "No such path: " + exchange.getRequestURI().getPath());
			answer = handler.handle(new Call(exchange));
		} catch (Refusal refusal) {
			status = refusal.status;
			answer = new JSONObject().put("details", refusal.getMessage());
		} catch (RuntimeException e) {
			status = 400;
			answer = new JSONObject().put("details", String.valueOf(e.getMessage()));
		}
		byte[] bytes = answer instanceof byte[] ? (byte[]) answer
				: String.valueOf(answer == null ? new JSONObject() : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		MimoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("MIMO stand-in server listening on http://localhost:" + server.port() + CONTEXT);
	}
}
