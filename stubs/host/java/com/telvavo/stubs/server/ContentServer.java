/*
 * Stand-in for the app's content server (<root>android_app_v1/..., contract in the shared API.md).
 * It serves its small catalogue (catalogue.json: classes, albums, wallpapers, ring classes, rings, cloud words,
 * one user, two comments) and keeps users, likes, comments and counts in memory while it runs. Every URL it hands
 * out points back at itself: solid PNGs made from the item, silent MP3s, user photos as sent.
 * In-process: ContentServer s = ContentServer.start(8081); ... s.stop();  Alone: main([port]).
 */
package com.telvavo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer implements HttpHandler {
	private static final String API = "/android_app_v1/";
	private static final String JSON = "application/json; charset=utf-8";
	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final JSONObject cat;
	private final List<JSONObject> walls = new ArrayList<>();
	private final List<JSONObject> users = new ArrayList<>();
	private final List<JSONObject> comments = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int photoSeq;

	private interface Item {
		JSONObject of(JSONObject o) throws JSONException;
	}

	private interface Test {
		boolean is(JSONObject o) throws JSONException;
	}

	/** Starts a server on 127.0.0.1:port (0: any free port). */
	public static ContentServer start(int port) throws IOException {
		return new ContentServer(port);
	}

	public static void main(String[] args) throws Exception {
		ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("content server at " + s.base);
		Thread.currentThread().join();
	}

	private ContentServer(int port) throws IOException {
		try (InputStream in = ContentServer.class.getResourceAsStream("/catalogue.json")) {
			cat = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			walls.addAll(list(cat.getJSONArray("wallpapers")));
			walls.sort(Comparator.comparing((JSONObject w) -> w.optString("date")).reversed());
			for (JSONObject u : list(cat.getJSONArray("users"))) {
				users.add(u.put("photo", ""));
			}
			for (JSONObject c : list(cat.getJSONArray("comments"))) {
				postComment(c.getInt("wid"), c.getInt("uid"), c.getInt("pid"), c.getString("content"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "content-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this);
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The code last "mailed" to this user by forget_password, or null. */
	public synchronized String mailedCode(String username) {
		return codes.get(username);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			Object reply = null;
			byte[] body = null;
			synchronized (this) {
				if (path.startsWith(API)) {
					reply = api(path.substring(API.length()), q);
				} else {
					body = file(path.substring(1));
				}
			}
			if (body != null) {
				send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg", body);
			} else {
				send(ex, reply != null ? 200 : 404, JSON, json(reply != null ? reply : fail("找不到请求的内容")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, JSON, json(new JSONObject(Map.of("status", 0, "msg", "服务器错误"))));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}

	/** Non-ASCII only occurs inside JSON strings, so escaping it keeps the reply readable whatever charset the client assumes. */
	private static byte[] json(Object o) {
		StringBuilder b = new StringBuilder();
		for (char c : o.toString().toCharArray()) {
			b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return b.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				String k = i < 0 ? kv : kv.substring(0, i);
				String v = i < 0 ? "" : kv.substring(i + 1);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static int num(Map<String, String> q, String k, int d) {
		try {
			return Integer.parseInt(q.get(k).trim());
		} catch (RuntimeException e) {
			return d;
		}
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}

	private static List<JSONObject> filter(List<JSONObject> l, Test t) throws JSONException {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : l) {
			if (t.is(o)) {
				r.add(o);
			}
		}
		return r;
	}

	private static JSONObject find(List<JSONObject> l, String key, Object v) throws JSONException {
		List<JSONObject> r = filter(l, o -> String.valueOf(v).equals(o.optString(key)));
		return r.isEmpty() ? null : r.get(0);
	}

	private static JSONArray map(List<JSONObject> l, Item f) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject o : l) {
			a.put(f.of(o));
		}
		return a;
	}

	private static JSONObject ok(String msg) throws JSONException {
		return new JSONObject().put("status", 1).put("msg", msg);
	}

	private static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("status", 0).put("msg", msg);
	}

	/** Page `page` (from 1) of size `rp`: {status, msg, items, more}. */
	private static JSONObject page(List<JSONObject> l, Map<String, String> q, int rp, Item f) throws JSONException {
		int size = Math.max(1, num(q, "rp", rp));
		int from = Math.min(l.size(), (Math.max(1, num(q, "page", 1)) - 1) * size);
		int to = Math.min(l.size(), from + size);
		return ok("成功").put("items", map(l.subList(from, to), f)).put("more", to < l.size() ? 1 : 0);
	}

	private static boolean has(String s, String kw) {
		return s.toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT));
	}

	private byte[] image(String key, int w, int h, int seed) {
		return files.computeIfAbsent(key, k -> Media.png(w, h, Media.colour(seed)));
	}

	private JSONObject wallpaper(JSONObject w) throws JSONException {
		int id = w.getInt("id");
		return new JSONObject().put("id", id).put("name", w.getString("name")).put("thumb", base + "img/wt/" + id + ".png")
				.put("path", base + "img/w/" + id + ".png").put("good_count", w.getInt("good"))
				.put("comment_count", w.optInt("comments")).put("download_count", w.optInt("down"))
				.put("filesize", image("img/w/" + id + ".png", w.getInt("width"), w.getInt("height"), id).length)
				.put("width", w.getInt("width")).put("height", w.getInt("height"));
	}

	private JSONObject album(JSONObject a) throws JSONException {
		int id = a.getInt("id");
		return new JSONObject().put("id", id).put("name", a.getString("name")).put("thumb", base + "img/a/" + id + ".png")
				.put("top_banner", base + "img/ab/" + id + ".png");
	}

	private JSONObject ring(JSONObject r) throws JSONException {
		int id = r.getInt("id");
		return new JSONObject().put("id", id).put("name", r.getString("name")).put("singer", r.getString("singer"))
				.put("duration", r.getInt("duration")).put("url", base + "audio/" + id + ".mp3").put("path", base + "ring/" + id + ".mp3")
				.put("filesize", Media.mp3Size(r.getInt("duration")));
	}

	private JSONObject comment(JSONObject c) throws JSONException {
		JSONObject u = find(users, "id", c.getInt("uid"));
		return new JSONObject(c.toString()).put("username", u.getString("username")).put("nickname", u.getString("nickname"))
				.put("photo", u.getString("photo"));
	}

	/** The wallpaper's comments (replies too), newest first. */
	private List<JSONObject> commentsOf(int wid) throws JSONException {
		List<JSONObject> l = filter(comments, c -> c.getInt("wid") == wid);
		Collections.reverse(l);
		return l;
	}

	private JSONObject postComment(int wid, int uid, int pid, String content) throws JSONException {
		JSONObject w = find(walls, "id", wid);
		JSONObject parent = pid > 0 ? find(comments, "id", pid) : null;
		if (w == null || find(users, "id", uid) == null) {
			return fail("评论失败：用户或壁纸不存在");
		}
		if (pid > 0 && (parent == null || parent.getInt("wid") != wid)) {
			return fail("回复的评论不存在");
		}
		if (content == null || content.trim().isEmpty()) {
			return fail("评论内容不能为空");
		}
		JSONObject c = new JSONObject().put("id", comments.size() + 1).put("uid", uid).put("wid", wid).put("pid", pid)
				.put("post_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()))
				.put("content", content).put("comment_num", 0).put("good_num", 0);
		comments.add(c);
		if (parent != null) {
			parent.put("comment_num", parent.getInt("comment_num") + 1);
		}
		w.put("comments", w.optInt("comments") + 1);
		return ok("评论成功").put("comment", comment(c));
	}

	private Object api(String p, Map<String, String> q) throws JSONException {
		int id = num(q, "id", -1);
		String kw = q.getOrDefault("kw", "");
		String name = q.getOrDefault("username", "");
		JSONObject u = find(users, "username", name);
		JSONObject o;
		switch (p) {
		case "wallpaper_new_list": {
			JSONArray items = new JSONArray();
			JSONObject g = null;
			for (JSONObject w : walls) {
				if (g == null || !g.getString("date").equals(w.getString("date"))) {
					items.put(g = new JSONObject().put("date", w.getString("date")).put("wallpaper", new JSONArray()));
				}
				g.getJSONArray("wallpaper").put(wallpaper(w));
			}
			return ok("成功").put("items", items);
		}
		case "wallpaper_hot_list": {
			List<JSONObject> l = new ArrayList<>(walls);
			l.sort(Comparator.comparingInt((JSONObject w) -> -w.optInt("good")).thenComparingInt(w -> w.optInt("id")));
			return page(l, q, 20, this::wallpaper);
		}
		case "wallpaper_album":
			return page(list(cat.getJSONArray("albums")), q, 20, this::album);
		case "wallpaper_album_list":
			return page(filter(walls, w -> w.getInt("album") == id), q, 20, this::wallpaper);
		case "wallpaper_class_list":
			return map(list(cat.getJSONArray("classes")), c -> new JSONObject(c.toString()).put("thumb", base + "img/c/" + c.getInt("id") + ".png"));
		case "wallpaper_list":
			return page(filter(walls, w -> w.getInt("cls") == id), q, 20, this::wallpaper);
		case "rings_class_list":
			return map(list(cat.getJSONArray("ring_classes")), c -> new JSONObject(c.toString())
					.put("num", filter(list(cat.getJSONArray("rings")), r -> r.getInt("cls") == c.getInt("id")).size()));
		case "rings_list":
			return page(filter(list(cat.getJSONArray("rings")), r -> r.getInt("cls") == id), q, 20, this::ring);
		case "cloud_words":
			return cat.getJSONArray("cloud_words");
		case "search/wallpaper":
			return page(filter(walls, w -> has(w.getString("name"), kw) || has(w.getJSONArray("tags").join(","), kw)), q, 20, this::wallpaper);
		case "search/ring":
			return page(filter(list(cat.getJSONArray("rings")), r -> has(r.getString("name"), kw) || has(r.getString("singer"), kw)), q, 20, this::ring);
		case "wallpaper_detail":
			if (find(walls, "id", id) == null) {
				return fail("壁纸不存在");
			}
			List<JSONObject> l = commentsOf(id);
			return ok("成功").put("comments", map(l.subList(0, Math.min(10, l.size())), this::comment));
		case "comment_list":
			return commentPage(commentsOf(id), num(q, "start", 0), num(q, "rp", 10));
		case "wallpaper_good":
			if ((o = find(walls, "id", id)) == null) {
				return fail("壁纸不存在");
			}
			o.put("good", o.getInt("good") + 1);
			return ok("点赞成功").put("good_count", o.getInt("good"));
		case "comment_good":
			if ((o = find(comments, "id", id)) == null) {
				return fail("评论不存在");
			}
			o.put("good_num", o.getInt("good_num") + 1);
			return ok("点赞成功").put("good_num", o.getInt("good_num"));
		case "post_comment":
			return postComment(num(q, "wallpaper_id", -1), num(q, "user_id", -1), num(q, "pid", 0), q.get("content"));
		case "login_user":
			if (u == null || !u.getString("password").equals(q.get("password"))) {
				return fail("用户名或密码错误");
			}
			return ok("登录成功").put("id", u.getInt("id")).put("username", name).put("nickname", u.getString("nickname"))
					.put("email", u.getString("email")).put("photo", u.getString("photo")).put("phone", u.getString("phone"));
		case "reg_user":
			if (name.trim().isEmpty() || q.getOrDefault("password", "").isEmpty()) {
				return fail("用户名和密码不能为空");
			}
			if (u != null) {
				return fail("用户名已被注册");
			}
			String nick = q.getOrDefault("nickname", "");
			users.add(new JSONObject().put("id", users.size() + 1).put("username", name).put("password", q.get("password"))
					.put("nickname", nick.isEmpty() ? name : nick).put("email", "").put("phone", "").put("photo", "")
					.put("deviceId", q.getOrDefault("deviceId", "")));
			return ok("注册成功");
		case "save_user_info": {
			if (u == null) {
				return fail("用户不存在");
			}
			String photo = q.getOrDefault("photo", "");
			String url = "";
			if (!photo.isEmpty()) {
				byte[] jpeg;
				try {
					jpeg = Base64.getMimeDecoder().decode(photo);
				} catch (IllegalArgumentException e) {
					return fail("头像数据有误");
				}
				String file = "photo/" + u.getInt("id") + "_" + (++photoSeq) + ".jpg";
				files.put(file, jpeg);
				u.put("photo", url = base + file);
			}
			for (String k : new String[] { "nickname", "phone", "email" }) {
				if (q.containsKey(k)) {
					u.put(k, q.get(k));
				}
			}
			return ok("保存成功").put("photo_url", url);
		}
		case "forget_password": {
			String email = q.getOrDefault("email", "").trim();
			if (u == null || email.isEmpty() || !email.equalsIgnoreCase(u.getString("email"))) {
				return fail("用户名与邮箱不匹配");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(name, code);
			System.out.println("mail to " + u.getString("email") + ": code " + code);
			return ok("验证码已发送到您的邮箱");
		}
		case "validate_forget_password":
			if (u == null || !q.getOrDefault("code", "").equals(codes.get(name))) {
				return fail("验证码错误");
			}
			if (q.getOrDefault("new_password", "").isEmpty()) {
				return fail("新密码不能为空");
			}
			codes.remove(name);
			u.put("password", q.get("new_password"));
			return ok("密码修改成功");
		case "update_password":
			if (u == null || !u.getString("password").equals(q.get("old_password"))) {
				return fail("原密码错误");
			}
			if (q.getOrDefault("new_password", "").isEmpty()) {
				return fail("新密码不能为空");
			}
			u.put("password", q.get("new_password"));
			return ok("密码修改成功");
		default:
			return null;
		}
	}

	private JSONObject commentPage(List<JSONObject> l, int start, int rp) throws JSONException {
		int from = Math.min(l.size(), Math.max(0, start));
		int to = Math.min(l.size(), from + Math.max(1, rp));
		return ok("成功").put("comments", map(l.subList(from, to), this::comment)).put("more", to < l.size() ? 1 : 0);
	}

	private static final Pattern FILE = Pattern.compile("img/(w|wt|a|ab|c)/(\\d+)\\.png|(?:audio|ring)/(\\d+)\\.mp3");

	/** img/{w,wt,a,ab,c}/<id>.png, {audio,ring}/<id>.mp3, else a stored photo; null if none. */
	private byte[] file(String path) throws JSONException {
		Matcher m = FILE.matcher(path);
		if (!m.matches()) {
			return files.get(path);
		}
		String kind = m.group(1) == null ? "ring" : m.group(1);
		int id = Integer.parseInt(m.group(1) == null ? m.group(3) : m.group(2));
		int d = kind.equals("wt") ? 4 : 1;
		JSONObject o = find(kind.startsWith("w") ? walls : list(cat.getJSONArray(kind.startsWith("a") ? "albums"
				: kind.equals("c") ? "classes" : "rings")), "id", id);
		if (o == null) {
			return null;
		}
		switch (kind) {
		case "ring":
			return Media.mp3(o.getInt("duration"));
		case "a":
			return image(path, 360, 240, 100 + id);
		case "ab":
			return image(path, 720, 240, 100 + id);
		case "c":
			return image(path, 360, 180 * o.getInt("cells"), 200 + id);
		default:
			return image(path, o.getInt("width") / d, o.getInt("height") / d, id);
		}
	}
}
