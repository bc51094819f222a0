/*
 * An in-memory HTTP server on the loopback address that answers paths under /mimosms/v1. Each path
 * maps to a handler, which reads the query, a JSON or multipart body, and the account named by the
 * token. A handler returns JSON or bytes, or throws a refusal with a status and details. State
 * lives in maps shared by all handlers. OTP and recovery codes are printed and kept for lastCode.
 */
package mimo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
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
		int balance;
		final Map<String, List<JSONObject>> stores = new HashMap<>();

		List<JSONObject> store(String resource) {
			return stores.computeIfAbsent(resource, name -> new ArrayList<>());
		}
	}

	/** One request: its query, its body, and the account its token names */
	class Call {
		final Map<String, String> query = new HashMap<>();
		final byte[] body;
		final String contentType;

		Call(HttpExchange exchange) throws IOException {
			String raw = exchange.getRequestURI().getRawQuery();
			raw = raw == null ? "" : new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			for (String pair : raw.split("&")) {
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
	final Map<String, Integer> vouchers = new HashMap<>();
	final Random random = new Random();
	long sequence;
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
				call.account().user.put(field, field.equals("birthday") ? date(value, "yyyyMMdd") : value);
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
		resource("contact", "phone");
		resource("group", "name");
		routes.put("/file/upload/excel", call -> {
			for (String[] row : rows(call.file()))
				contact(call.account(), row[1], row[0]);
			return null;
		});
		routes.put("/group/edit/name", call -> {
			List<JSONObject> groups = call.account().store("group");
			String newName = call.param("new-name");
			if (find(groups, "name", newName) != null)
				throw new Refusal(409, "group " + newName + " already exists");
			found(groups, "name", call.param("name")).put("name", newName);
			return null;
		});
		routes.put("/group/add/contacts", call -> {
			Account account = call.account();
			List<String[]> rows = new ArrayList<>();
			if (call.body.length > 0)
				rows = rows(call.file());
			else
				for (String phone : call.param("phones").split(","))
					rows.add(new String[] { "", phone });
			for (JSONObject group : groups(call)) {
				JSONArray contacts = group.getJSONArray("contacts");
				for (String[] row : rows)
					if (find(list(contacts), "phone", row[1]) == null)
						contacts.put(contact(account, row[1], row[0]));
			}
			return null;
		});
		routes.put("/group/delete/contacts", call -> {
			removeMembers(groups(call), Arrays.asList(call.param("phones").split(",")));
			return null;
		});
		routes.put("/group/delete/contacts/all", call -> {
			removeMembers(groups(call), null);
			return null;
		});
		resource("note", "title");
		resource("sender-id", "sender");
		// no staff approves a request here: the sender id is granted at once
		routes.put("/sender-id/request", call -> {
			String sender = call.json().optString("sender");
			List<JSONObject> senders = call.account().store("sender-id");
			if (sender.isEmpty() || find(senders, "sender", sender) != null)
				throw new Refusal(400, "Sender id " + sender + " is empty or already requested");
			call.account().store("requested").add(stamp(new JSONObject().put("sender", sender)));
			senders.add(stamp(new JSONObject().put("sender", sender).put("isDefault", false)));
			return null;
		});
		routes.put("/sender-id/list-all/requested", call -> page(call.account().store("requested"), call.query));
		routes.put("/sender-id/default", call -> {
			List<JSONObject> senders = call.account().store("sender-id");
			JSONObject chosen = found(senders, "sender", call.param("sender"));
			for (JSONObject sender : senders)
				sender.put("isDefault", sender == chosen);
			return chosen;
		});
		resource("message", "id");
		// one message for each recipient, a group standing for its contacts' phones; nothing is charged
		routes.put("/message/send", call -> {
			Account account = call.account();
			Set<String> phones = new LinkedHashSet<>();
			for (String phone : call.query.getOrDefault("recipients", "").split(","))
				if (!phone.isBlank())
					phones.add(phone.trim());
			if (call.query.containsKey("groups"))
				for (JSONObject group : groups(call))
					for (JSONObject contact : list(group.getJSONArray("contacts")))
						phones.add(contact.getString("phone"));
			if (phones.isEmpty())
				throw new Refusal(400, "No recipient");
			String schedule = call.query.get("schedule");
			for (String phone : phones)
				account.store("message").add(stamp(new JSONObject().put("text", call.param("text"))
						.put("sender", call.query.get("sender")).put("recipient", phone)
						.put("schedule", schedule == null ? null : date(schedule, "yyyyMMddHHmm"))));
			return null;
		});
		routes.put("/message/list-all/by-date", call -> {
			long start = date(call.param("start-date"), "yyyyMMdd");
			long end = date(call.param("end-date"), "yyyyMMdd") + 24 * 3600 * 1000;
			List<JSONObject> messages = new ArrayList<>(call.account().store("message"));
			messages.removeIf(message -> message.getLong("recordDate") < start || message.getLong("recordDate") >= end);
			return page(messages, call.query);
		});
		routes.put("/message/list-all/recipients", call -> {
			Map<String, JSONObject> recipients = new LinkedHashMap<>();
			for (JSONObject message : call.account().store("message"))
				recipients.putIfAbsent(message.getString("recipient"),
						new JSONObject().put("phone", message.getString("recipient")));
			return page(new ArrayList<>(recipients.values()), call.query);
		});
		routes.put("/message/list-all/by-recipient", call -> {
			String phone = call.param("phone");
			List<JSONObject> messages = new ArrayList<>(call.account().store("message"));
			messages.removeIf(message -> !message.getString("recipient").equals(phone));
			return page(messages, call.query);
		});
		// billing is not rebuilt: a user starts with no credit, and only a voucher that a test registered recharges
		routes.put("/credit", call -> new JSONObject().put("balance", String.valueOf(call.account().balance)));
		routes.put("/credit/recharge", call -> {
			Account account = call.account();
			Integer amount = vouchers.remove(call.param("voucher"));
			if (amount == null)
				throw new Refusal(400, "Voucher " + call.query.get("voucher") + " is not valid");
			account.balance += amount;
			return credit(account, amount, account.user.getString("phone"));
		});
		routes.put("/credit/transfer", call -> {
			Account account = call.account();
			int amount = Integer.parseInt(call.param("balance"));
			Account other = accounts.get(call.param("username"));
			if (other == null)
				throw new Refusal(404, "User " + call.query.get("username") + " not found");
			if (amount <= 0 || amount > account.balance)
				throw new Refusal(400, "Balance " + account.balance + " is not enough to transfer " + amount);
			account.balance -= amount;
			other.balance += amount;
			credit(other, amount, call.query.get("username"));
			return credit(account, amount, call.query.get("username"));
		});
		routes.put("/credit/list-all", call -> page(call.account().store("credit"), call.query));
	}

	/** Keeps a recharge or a transfer in the account's list of credits */
	JSONObject credit(Account account, int balance, String username) {
		JSONObject credit = stamp(new JSONObject().put("balance", balance).put("username", username));
		account.store("credit").add(credit);
		return credit;
	}

	/**
	 * The paths of a resource kept per user: add, edit, list-one, list-all, delete, delete/all. Every item gets an
	 * id and a recordDate; a group's contacts are the user's contacts themselves, made when they are new.
	 */
	void resource(String name, String key) {
		String by = name.equals("group") ? "id" : key;
		routes.put("/" + name + "/add", call -> {
			JSONObject item = call.json();
			List<JSONObject> store = call.account().store(name);
			if (find(store, key, item.opt(key)) != null)
				throw new Refusal(409, name + " " + item.opt(key) + " already exists");
			store.add(stamp(item));
			if (name.equals("group"))
				item.put("contacts", members(call.account(), item.optJSONArray("contacts")));
			return null;
		});
		routes.put("/" + name + "/edit", call -> {
			JSONObject changes = call.json();
			JSONObject item = found(call.account().store(name), by, changes.opt(by));
			for (String field : changes.keySet())
				item.put(field, field.equals("contacts") ? members(call.account(), changes.getJSONArray(field))
						: changes.get(field));
			return null;
		});
		routes.put("/" + name + "/list-one", call -> found(call.account().store(name), key, call.param(key)));
		routes.put("/" + name + "/list-all", call -> {
			List<JSONObject> items = new ArrayList<>();
			for (JSONObject item : call.account().store(name))
				items.add("true".equals(call.query.get("total-contacts")) ? new JSONObject(item.toMap())
						.put("totalContacts", item.getJSONArray("contacts").length()) : item);
			return page(items, call.query);
		});
		routes.put("/" + name + "/delete", call -> {
			List<String> keys = Arrays.asList(call.param(key + "s").split(","));
			call.account().store(name).removeIf(item -> keys.contains(String.valueOf(item.opt(key))));
			if (name.equals("contact"))
				removeMembers(call.account().store("group"), keys);
			return null;
		});
		routes.put("/" + name + "/delete/all", call -> {
			call.account().store(name).clear();
			if (name.equals("contact"))
				removeMembers(call.account().store("group"), null);
			return null;
		});
	}

	/** A new item's id and recordDate */
	JSONObject stamp(JSONObject item) {
		return item.put("id", ++sequence).put("recordDate", System.currentTimeMillis());
	}

	static JSONObject find(List<JSONObject> store, String key, Object value) {
		for (JSONObject item : store)
			if (String.valueOf(item.opt(key)).equals(String.valueOf(value)))
				return item;
		return null;
	}

	static JSONObject found(List<JSONObject> store, String key, Object value) throws Refusal {
		JSONObject item = find(store, key, value);
		if (item == null)
			throw new Refusal(404, "No item with " + key + " " + value);
		return item;
	}

	static List<JSONObject> list(JSONArray array) {
		List<JSONObject> list = new ArrayList<>();
		for (int index = 0; index < array.length(); index++)
			list.add(array.getJSONObject(index));
		return list;
	}

	/**
	 * A page of the items: those holding the filter in one of their texts (contains=true), sorted (sort-by,
	 * sort-order), then cut to size and page; without a size, all of them
	 */
	static JSONObject page(List<JSONObject> items, Map<String, String> query) {
		List<JSONObject> list = new ArrayList<>(items);
		String filter = query.get("filter");
		if ("true".equals(query.get("contains")) && filter != null)
			list.removeIf(item -> item.keySet().stream()
					.noneMatch(field -> item.get(field) instanceof String && item.getString(field).contains(filter)));
		String sortBy = query.get("sort-by");
		if (sortBy != null) {
			boolean descending = "desc".equals(query.get("sort-order"));
			if (descending)
				Collections.reverse(list);
			Comparator<JSONObject> order = Comparator.comparing(item -> String.valueOf(item.opt(sortBy)));
			list.sort(descending ? order.reversed() : order);
		}
		int total = list.size();
		int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : total;
		String number = query.getOrDefault("page", "0");
		int page = number.matches("\\d+") ? Integer.parseInt(number) : 0;
		List<JSONObject> content = list.subList(Math.min(total, page * size), Math.min(total, (page + 1) * size));
		return new JSONObject().put("content", content).put("pagination",
				new JSONObject().put("first", page == 0).put("last", (page + 1) * size >= total)
						.put("numberOfElements", content.size()).put("totalElements", total).put("page", page)
						.put("size", size));
	}

	/** The user's contact with this phone, made with this name when it is new */
	JSONObject contact(Account account, String phone, String name) {
		List<JSONObject> contacts = account.store("contact");
		JSONObject contact = find(contacts, "phone", phone);
		if (contact == null)
			contacts.add(contact = stamp(new JSONObject().put("name", name).put("phone", phone)));
		return contact;
	}

	JSONArray members(Account account, JSONArray contacts) {
		JSONArray members = new JSONArray();
		for (JSONObject contact : list(contacts == null ? new JSONArray() : contacts))
			members.put(contact(account, contact.getString("phone"), contact.optString("name")));
		return members;
	}

	/** The groups that the parameter groups names */
	static List<JSONObject> groups(Call call) throws Refusal {
		List<JSONObject> groups = new ArrayList<>();
		for (String name : call.param("groups").split(","))
			groups.add(found(call.account().store("group"), "name", name));
		return groups;
	}

	/** Takes these phones (all, when null) out of the groups */
	static void removeMembers(List<JSONObject> groups, List<String> phones) {
		for (JSONObject group : groups) {
			JSONArray contacts = group.getJSONArray("contacts");
			for (int index = contacts.length() - 1; index >= 0; index--)
				if (phones == null || phones.contains(contacts.getJSONObject(index).optString("phone")))
					contacts.remove(index);
		}
	}

	/** The rows of the first sheet of an Excel file (.xls or .xlsx): column A the name, B the phone, in digits */
	static List<String[]> rows(byte[] excel) throws Refusal {
		List<String[]> rows = new ArrayList<>();
		DataFormatter formatter = new DataFormatter();
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(excel))) {
			for (Row row : workbook.getSheetAt(0)) {
				String phone = formatter.formatCellValue(row.getCell(1)).trim();
				if (phone.matches("\\d+"))
					rows.add(new String[] { formatter.formatCellValue(row.getCell(0)), phone });
			}
		} catch (IOException | RuntimeException e) {
			throw new Refusal(400, "The file is not an Excel file");
		}
		return rows;
	}

	/** The date that the value names in this pattern, in milliseconds */
	static long date(String value, String pattern) throws Refusal {
		try {
			return new SimpleDateFormat(pattern).parse(value).getTime();
		} catch (ParseException e) {
			throw new Refusal(400, "Date " + value + " is not " + pattern);
		}
	}

	/** Makes a 6-digit code for a phone and prints it, where the real server sends an SMS */
	JSONObject sendCode(String phone, String what) {
		String code = String.format("%06d", random.nextInt(1000000));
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

	/** For tests: a voucher that recharges this amount, once; the stand-in knows no other */
	public void registerVoucher(String voucher, int amount) {
		vouchers.put(voucher, amount);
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
