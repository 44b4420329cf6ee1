/*
 * Stand-in for the app's own backend, which can't be had here: an HTTP server on 127.0.0.1 that
 * keeps its data in memory and answers each /fsb?action=NAME the app sends, as
 * ../shared/fsb-actions.md describes. It merges the query string with the form body (urlencoded or
 * multipart), checks the request signature against the caller's key, runs the action and answers
 * JSON; it also serves the uploaded files at /<path>. The SMS gateway is a service that can't be
 * had either: smscode_send makes a random code, prints it to the log and keeps it for smsCode().
 * It also stands in for the two WeChat API endpoints the app calls (wx_api_host): the code the
 * WeChat stand-in hands the app is traded for a token, and the token for the nickname of the
 * WeChat account signed in on this machine. It serves the app's release file for LoadApkActivity.
 */
package cn.mirarel.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FsbServer {

	/** An answer whose result is this error text. */
	public static class Refusal extends Exception {
		public Refusal(String text) {
			super(text);
		}
	}

	/** One request: the merged parameters, the uploaded files and the signed caller. */
	public static class Req {
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		User user;

		void add(String name, String value) {
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}

		public String get(String name) {
			List<String> values = params.get(name);
			return values == null ? null : values.get(0);
		}

		public String need(String name) throws Refusal {
			String value = get(name);
			if (value == null || value.isEmpty()) throw new Refusal("缺少参数" + name);
			return value;
		}

		public List<String> all(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<>() : values;
		}

		public int getInt(String name, int otherwise) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (Exception e) {
				return otherwise;
			}
		}
	}

	public static class User {
		public int id;
		public String username, phone, password, key;
		public int sex = 1, score = 0;
		public String usersign = "", userlevel = "1", location = "", userimage = "";
		public List<String> types = new ArrayList<>();
		/** The users this user follows. */
		public final Set<Integer> following = new LinkedHashSet<>();
		/** What changed this user's score, newest last: optype, content, score, dt0. */
		public final List<JSONObject> scoreLog = new ArrayList<>();
	}

	static final String DATE = "yyyy-MM-dd HH:mm:ss";
	public static final String RELEASE = "apk/fsbapp.apk";
	private static final List<String> UNSIGNED = Arrays.asList("user_notexists", "smscode_send",
			"smscode_check", "user_registry", "user_resetpassword", "user_login");

	private final HttpServer http;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final List<Object> handlers = new ArrayList<>();
	private final Random random = new Random();
	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<String, byte[]> files = new HashMap<>();
	final TopicActions topics = new TopicActions(this);
	final TreasureActions treasures = new TreasureActions(this);
	private final Map<String, String> smscodes = new HashMap<>();
	private final Map<String, String> wechatTokens = new HashMap<>();
	private int nextId = 1000;
	/** The WeChat account signed in on this machine. */
	public String wechatNickname = "微信用户";
	/** The version of the app's latest release. */
	public String version = "V1.05";
	/** Added to the clock, so that a test can let time pass. */
	public long clockOffset = 0;

	private FsbServer(int port) throws Exception {
		handlers.add(this);
		handlers.add(new UserActions(this));
		handlers.add(topics);
		handlers.add(treasures);
		handlers.add(new AlbumActions(this));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(threads);
		http.start();
	}

	/** The app's release file: an archive naming its version. */
	private byte[] release() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bos);
		zip.putNextEntry(new ZipEntry("version.txt"));
		zip.write(version.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return bos.toByteArray();
	}

	/** Starts a server with empty data on the port of fsbAppHost ("http://127.0.0.1:PORT"). */
	public static FsbServer start(String fsbAppHost) throws Exception {
		return new FsbServer(Integer.parseInt(fsbAppHost.substring(fsbAppHost.lastIndexOf(':') + 1)));
	}

	public void stop() {
		http.stop(0);
		threads.shutdownNow();
	}

	/** Who keeps this topic among their favourites. */
	public synchronized Set<Integer> topicFavourites(String topicid) throws Exception {
		return new LinkedHashSet<>(topics.topic(topicid).favs.keySet());
	}

	/** Who was invited to this topic. */
	public synchronized Set<Integer> topicInvited(String topicid) throws Exception {
		return new LinkedHashSet<>(topics.topic(topicid).invited);
	}

	/** The code smscode_send made for this phone, as the SMS would have brought it. */
	public synchronized String smsCode(String phone) {
		return smscodes.get(phone);
	}

	// ---- shared helpers of the actions ----

	int newId() {
		return ++nextId;
	}

	long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	String date(long millis) {
		return new SimpleDateFormat(DATE).format(new Date(millis));
	}

	/** Changes a user's score and logs why. */
	void addScore(User u, String optype, String content, int score) throws Exception {
		u.score += score;
		u.scoreLog.add(new JSONObject().put("data_sid", newId()).put("optype", optype).put("content", content)
				.put("score", score).put("dt0", date(now())));
	}

	/** Paths as the app reads pictures: [{addr}]. */
	static JSONArray addrs(List<String> paths) throws Exception {
		JSONArray array = new JSONArray();
		for (String path : paths) {
			array.put(new JSONObject().put("addr", path));
		}
		return array;
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("result", "ok");
	}

	static JSONObject ok(JSONArray data) throws Exception {
		return ok().put("data", data);
	}

	User user(String id) throws Refusal {
		User u = null;
		try {
			u = users.get(Integer.valueOf(id.trim()));
		} catch (Exception e) {
			// not a number
		}
		if (u == null) throw new Refusal("用户不存在");
		return u;
	}

	/** The user a list is about: userid2 when sent, otherwise the caller. */
	User owner(Req r) throws Refusal {
		String id = r.get("userid2");
		return id == null || id.isEmpty() ? r.user : user(id);
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** Common paging (§2a): rows in server order, each with a unique data_sid; 10 a page. */
	static JSONObject page(Req r, List<JSONObject> rows) throws Exception {
		int from = 0;
		String sid = r.get("sid");
		if ("1".equals(r.get("updown")) && sid != null) {
			from = rows.size();
			for (int ii = 0; ii < rows.size(); ++ii) {
				if (sid.equals(rows.get(ii).optString("data_sid"))) {
					from = ii + 1;
				}
			}
		}
		JSONArray data = new JSONArray();
		for (int ii = from; ii < rows.size() && ii < from + 10; ++ii) {
			data.put(rows.get(ii));
		}
		return ok(data);
	}

	/** Scroll-view paging (§2b): rows ordered by data_sid, highest first. */
	static JSONObject scroll(Req r, List<JSONObject> rows) throws Exception {
		long sid = 0;
		try {
			sid = Math.max(0, Long.parseLong(r.get("sid")));
		} catch (Exception e) {
			// the first load
		}
		boolean older = "1".equals(r.get("updown"));
		List<JSONObject> picked = new ArrayList<>();
		for (JSONObject row : rows) {
			long rowSid = row.getLong("data_sid");
			if (sid == 0 || (older ? rowSid < sid : rowSid > sid)) picked.add(row);
		}
		// older rows: the first 10 below sid; newer rows: the 10 just above sid
		picked = older || sid == 0 ? picked.subList(0, Math.min(10, picked.size()))
				: picked.subList(Math.max(0, picked.size() - 10), picked.size());
		return ok(new JSONArray(picked));
	}

	JSONObject userFields(User u) throws Exception {
		return new JSONObject().put("userid", u.id).put("username", u.username).put("usersign", u.usersign)
				.put("userlevel", u.userlevel).put("usercolor", "333333").put("usersex", u.sex)
				.put("userimage", u.userimage).put("score", u.score);
	}

	// ---- accounts ----

	private String password(Req r) throws Refusal {
		String password = r.need("password");
		if (!password.matches("[0-9a-f]{32}")) throw new Refusal("密码格式不正确");
		return password;
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) return u;
		}
		return null;
	}

	private void checkSmscode(Req r) throws Refusal {
		String code = smscodes.get(r.need("phone"));
		if (code == null || !code.equals(r.get("smscode"))) throw new Refusal("验证码不正确");
	}

	private JSONObject account(User u) throws Exception {
		return ok().put("userid", u.id).put("userkey", u.key);
	}

	public JSONObject user_notexists(Req r) throws Exception {
		String name = r.need("username");
		for (User u : users.values()) {
			if (u.username.equals(name)) throw new Refusal("用户名已被使用");
		}
		if (byPhone(r.need("phone")) != null) throw new Refusal("手机号码已注册");
		return ok();
	}

	public JSONObject smscode_send(Req r) throws Exception {
		String phone = r.need("phone");
		String code = String.format("%06d", random.nextInt(1000000));
		smscodes.put(phone, code);
		System.out.println("[fsb] smscode for " + phone + ": " + code);
		return ok();
	}

	public JSONObject smscode_check(Req r) throws Exception {
		checkSmscode(r);
		return ok();
	}

	public JSONObject user_registry(Req r) throws Exception {
		user_notexists(r);
		checkSmscode(r);
		User u = new User();
		u.id = newId();
		u.username = r.need("username");
		u.phone = r.need("phone");
		u.password = password(r);
		u.key = UUID.randomUUID().toString().replace("-", "");
		users.put(u.id, u);
		addScore(u, "0", "注册", 100);
		smscodes.remove(u.phone);
		return account(u);
	}

	public JSONObject user_resetpassword(Req r) throws Exception {
		checkSmscode(r);
		User u = byPhone(r.need("phone"));
		if (u == null) throw new Refusal("手机号码未注册");
		u.password = password(r);
		u.key = UUID.randomUUID().toString().replace("-", "");
		smscodes.remove(u.phone);
		return account(u);
	}

	public JSONObject user_login(Req r) throws Exception {
		User u = byPhone(r.need("phone"));
		if (u == null || !u.password.equals(r.get("password"))) throw new Refusal("手机号码或密码不正确");
		return account(u);
	}

	// ---- the WeChat API ----

	private synchronized JSONObject wechat(String path, Req r) throws Exception {
		if (path.equals("/sns/oauth2/access_token") && r.get("code") != null && !r.get("code").isEmpty()) {
			String token = UUID.randomUUID().toString().replace("-", "");
			String openid = "o" + md5(wechatNickname);
			wechatTokens.put(token, openid);
			return new JSONObject().put("access_token", token).put("openid", openid);
		}
		String openid = wechatTokens.get(String.valueOf(r.get("access_token")));
		if (path.equals("/sns/userinfo") && openid != null && openid.equals(r.get("openid"))) {
			return new JSONObject().put("openid", openid).put("nickname", wechatNickname);
		}
		return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
	}

	static final List<String> TYPE_IDS = Arrays.asList("100", "110", "120", "200", "210", "220", "300", "310",
			"320", "400", "410", "420", "500", "510", "999");
	static final List<String> TYPE_NAMES = Arrays.asList("考古", "收藏", "文玩", "历史", "民俗", "音律", "书画", "瓷器",
			"文学", "野史", "探险", "木器", "文艺", "科学", "其他");

	public JSONObject user_topictype_modify(Req r) throws Exception {
		List<String> types = new ArrayList<>();
		for (String id : r.all("typeid")) {
			if (TYPE_IDS.contains(id) && !types.contains(id)) types.add(id);
		}
		r.user.types = types;
		return ok();
	}

	// ---- settings and feedback ----

	public JSONObject version_update(Req r) throws Exception {
		return ok().put("version", version);
	}

	/** What users sent with user_feedback: "userid: text". */
	public final List<String> feedback = new ArrayList<>();

	public JSONObject user_feedback(Req r) throws Exception {
		String content = r.need("content");
		if (content.length() > 250) throw new Refusal("内容不能大于250个字符");
		feedback.add(r.user.id + ": " + content);
		return ok();
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) {
		try {
			byte[] answer;
			String type = "application/json; charset=utf-8";
			String path = ex.getRequestURI().getPath();
			if ("/fsb".equals(path)) {
				answer = answer(parse(ex)).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/sns/")) {
				answer = wechat(path, parse(ex)).toString().getBytes(StandardCharsets.UTF_8);
			} else {
				synchronized (this) {
					if (path.equals("/" + RELEASE)) files.put(RELEASE, release());
					answer = files.get(path.substring(1));
				}
				type = path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
			}
			ex.getRequestBody().close();
			if (answer == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, answer.length);
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private synchronized JSONObject answer(Req r) throws Exception {
		String action = r.get("action");
		try {
			if (!UNSIGNED.contains(action)) {
				r.user = users.get(r.getInt("userid", 0));
				if (r.user == null) throw new Refusal("请登录");
				String random = r.need("random"), userid = String.valueOf(r.user.id);
				String key = userid + random + r.user.key;
				if (!md5(key + key).equals(r.get("randomkey"))) throw new Refusal("签名不正确");
			}
			for (Object handler : handlers) {
				for (Method m : handler.getClass().getMethods()) {
					if (m.getName().equals(action) && m.getParameterTypes().length == 1
							&& m.getParameterTypes()[0] == Req.class) {
						return (JSONObject) m.invoke(handler, r);
					}
				}
			}
			throw new Refusal("未知的操作" + action);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Refusal) return new JSONObject().put("result", e.getCause().getMessage());
			throw e;
		} catch (Refusal e) {
			return new JSONObject().put("result", e.getMessage());
		}
	}

	private Req parse(HttpExchange ex) throws Exception {
		Req r = new Req();
		addEncoded(r, ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		in.transferTo(bos);
		byte[] body = bos.toByteArray();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			addParts(r, body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		} else {
			addEncoded(r, new String(body, StandardCharsets.UTF_8));
		}
		return r;
	}

	private static void addEncoded(Req r, String text) throws Exception {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			r.add(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static void addParts(Req r, byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : text.split(delimiter)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split);
			String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
			String name = between(head, "name=\"");
			String fileName = between(head, "filename=\"");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (fileName != null) {
				r.files.put(fileName, bytes);
			} else if (name != null) {
				r.add(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static String between(String head, String start) {
		int at = head.indexOf(start);
		return at < 0 ? null : head.substring(at + start.length(), head.indexOf('"', at + start.length()));
	}
}
