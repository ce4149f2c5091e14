// Stand-in for the app's API server (the real one is not available), for runs and tests
// on this machine. Keeps all accounts, conversations and messages in memory; binds 127.0.0.1 only.
package apistub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
	static class Account {
		int id;
		String email, pass, nickname, kfz, fbUser, hash, pushId;
	}

	static class Msg {
		long id;
		Account sender;
		String body, date;
		boolean seen;
		Conv conv;
	}

	static class Conv {
		long id;
		Account writer, holder;
		List<Msg> msgs = new ArrayList<Msg>();
	}

	static class Fail extends RuntimeException {
		final String de, en;

		Fail(String de, String en) {
			super(en);
			this.de = de;
			this.en = en;
		}
	}

	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final Map<Long, Conv> convs = new LinkedHashMap<Long, Conv>();
	private int nextAccount = 1;
	private long nextConv = 1, nextMsg = 1;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Gson gson = new Gson();
	private HttpServer server;
	private ExecutorService executor;

	public static ApiServer start(int port) throws IOException {
		ApiServer s = new ApiServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.server.createContext("/", s::handle);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/kfz/api/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	public synchronized String pushId(int userId) {
		Account a = accounts.get(userId);
		return a == null ? null : a.pushId;
	}

	public static void main(String[] args) throws IOException {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.baseUrl());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/kfz/agb_de.html") || path.equals("/kfz/agb_en.html")) {
				boolean en = path.endsWith("_en.html");
				String html = "<html><head><meta charset=\"utf-8\"></head><body><h1>"
						+ (en ? "Terms of use" : "Nutzungsbedingungen") + "</h1><p>"
						+ (en ? "Be polite to other drivers. Messages are delivered without guarantee."
								: "Sei höflich zu anderen Fahrern. Nachrichten werden ohne Gewähr zugestellt.")
						+ "</p></body></html>";
				send(ex, 200, "text/html; charset=utf-8", html);
				return;
			}
			if (!path.startsWith("/kfz/api/") || !path.endsWith(".php")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String name = path.substring("/kfz/api/".length(), path.length() - ".php".length());
			Map<String, String> p = parse(readBody(ex.getRequestBody()));
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			out.put("result", 0);
			synchronized (this) {
				try {
					if (!dispatch(name, p, out, ex)) {
						ex.sendResponseHeaders(404, -1);
						return;
					}
				} catch (Fail f) {
					out.clear();
					out.put("result", 1);
					out.put("error_msg", "en".equals(p.get("lang")) ? f.en : f.de);
				}
			}
			send(ex, 200, "application/json; charset=utf-8", gson.toJson(out));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			bo.write(buf, 0, n);
		return new String(bo.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parse(String body) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return p;
	}

	// ---- endpoints ----

	private boolean dispatch(String name, Map<String, String> p, Map<String, Object> out, HttpExchange ex) {
		Account me;
		Conv c;
		Msg m;
		switch (name) {
		case "agb":
			if (!"agb".equals(p.get("getagb")))
				throw new Fail("Ungültige Anfrage", "Invalid request");
			String host = ex.getRequestHeaders().getFirst("Host");
			out.put("agblink", "http://" + host + "/kfz/agb_" + ("en".equals(p.get("lang")) ? "en" : "de") + ".html");
			return true;
		case "signup":
			String email = get(p, "email"), nick = get(p, "nickname"), kfz = get(p, "kfz");
			if (email.isEmpty() || email.indexOf('@') < 0)
				throw new Fail("Ungültige E-Mail-Adresse", "Invalid email address");
			if (byEmail(email) != null)
				throw new Fail("Diese E-Mail-Adresse ist bereits registriert", "This email address is already registered");
			if (get(p, "pass").length() < 8)
				throw new Fail("Das Passwort muss mindestens 8 Zeichen lang sein", "The password must be at least 8 characters long");
			checkFree(null, nick, kfz);
			me = newAccount(email);
			me.pass = get(p, "pass");
			me.nickname = nonEmpty(nick);
			me.kfz = nonEmpty(kfz);
			String fb = get(p, "fb_user");
			me.fbUser = fb.isEmpty() || fb.equals("0") ? null : fb;
			login(out, me);
			return true;
		case "loginusr":
			me = byEmail(get(p, "email"));
			if (me == null || me.pass == null || !me.pass.equals(get(p, "pass")))
				throw new Fail("E-Mail oder Passwort falsch", "Wrong email or password");
			login(out, me);
			return true;
		case "fb_login":
			String fbUser = get(p, "fb_user"), fbEmail = get(p, "email");
			if (fbUser.isEmpty())
				throw new Fail("Facebook-Anmeldung fehlgeschlagen", "Facebook login failed");
			me = null;
			for (Account a : accounts.values())
				if (fbUser.equals(a.fbUser))
					me = a;
			if (me == null && !fbEmail.isEmpty())
				me = byEmail(fbEmail);
			if (me == null)
				me = newAccount(fbEmail);
			me.fbUser = fbUser;
			login(out, me);
			return true;
		case "kfznick":
			me = auth(p);
			checkFree(me, get(p, "nickname"), get(p, "kfz"));
			if (!get(p, "nickname").isEmpty())
				me.nickname = get(p, "nickname");
			if (!get(p, "kfz").isEmpty())
				me.kfz = get(p, "kfz");
			return true;
		case "nicknamereg":
			me = auth(p);
			if (get(p, "nickname").isEmpty())
				throw new Fail("Bitte einen Nickname angeben", "Please enter a nickname");
			checkFree(me, get(p, "nickname"), "");
			me.nickname = get(p, "nickname");
			return true;
		case "sendmsg":
			me = auth(p);
			requireText(get(p, "message"));
			Account holder = byKfz(get(p, "kfz_recepient"));
			if (holder == null)
				throw new Fail("Dieses Kennzeichen ist nicht registriert", "This licence plate is not registered");
			if (holder == me)
				throw new Fail("Du kannst dir nicht selbst schreiben", "You cannot write to yourself");
			c = null;
			for (Conv x : convs.values())
				if (x.writer == me && x.holder == holder)
					c = x;
			if (c == null) {
				c = new Conv();
				c.id = nextConv++;
				c.writer = me;
				c.holder = holder;
				convs.put(c.id, c);
			}
			addMsg(c, me, get(p, "message"));
			return true;
		case "checknew":
			out.put("new_msg", unseenTotal(auth(p)));
			return true;
		case "inbox":
			me = auth(p);
			List<Object> kfzList = new ArrayList<Object>(), nonList = new ArrayList<Object>();
			for (Conv x : convs.values()) {
				if (x.msgs.isEmpty())
					continue;
				if (x.holder == me)
					kfzList.add(threadJson(me, x, "kfz"));
				else if (x.writer == me)
					nonList.add(threadJson(me, x, "nonkfz"));
			}
			out.put("kfz", kfzList);
			out.put("nonkfz", nonList);
			return true;
		case "t_starter":
			me = auth(p);
			c = findConv(me, get(p, "t_id"), get(p, "t_type"));
			out.put("t_starter", c.holder == me ? displayName(c.writer) : c.holder.kfz);
			return true;
		case "readmsg":
			me = auth(p);
			m = findMsg(me, get(p, "m_id"), get(p, "t_type"));
			if (m == null || m.sender == me)
				throw new Fail("Nachricht nicht gefunden", "Message not found");
			m.seen = true;
			out.put("moremsg", unseen(me, m.conv));
			return true;
		case "delmsg":
			me = auth(p);
			m = findMsg(me, get(p, "m_id"), get(p, "t_type"));
			if (m == null || m.sender != me)
				throw new Fail("Diese Nachricht kann nicht gelöscht werden", "This message cannot be deleted");
			m.conv.msgs.remove(m);
			if (m.conv.msgs.isEmpty())
				convs.remove(m.conv.id);
			out.put("moremsg", m.conv.msgs.size());
			return true;
		case "replymsg":
			me = auth(p);
			c = findConv(me, get(p, "t_id"), get(p, "t_type"));
			requireText(get(p, "message"));
			addMsg(c, me, get(p, "message"));
			out.put("new_msg", unseenTotal(me));
			return true;
		case "delall":
			me = auth(p);
			convs.remove(findConv(me, get(p, "t_id"), get(p, "t_type")).id);
			return true;
		case "register_gcm":
			me = auth(p);
			if (get(p, "regid").isEmpty())
				throw new Fail("Keine Registrierungs-ID angegeben", "No registration id given");
			me.pushId = get(p, "regid");
			return true;
		default:
			return false;
		}
	}

	// ---- helpers ----

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	/** Parses an id; a bad number gives -1, which matches nothing. */
	private static long num(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String normPlate(String s) {
		return s.replace(" ", "").replace("-", "").toLowerCase(Locale.ROOT);
	}

	private static String nonEmpty(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	private static String displayName(Account a) {
		return nonEmpty(a.nickname) != null ? a.nickname : nonEmpty(a.kfz) != null ? a.kfz : a.email;
	}

	private Account newAccount(String email) {
		Account a = new Account();
		a.id = nextAccount++;
		a.email = email;
		a.hash = UUID.randomUUID().toString().replace("-", "");
		accounts.put(a.id, a);
		return a;
	}

	private static void login(Map<String, Object> out, Account a) {
		out.put("hashstr", a.hash);
		out.put("user_id", a.id);
		out.put("nickname", a.nickname);
		out.put("kfz", a.kfz);
	}

	private Account byEmail(String email) {
		for (Account a : accounts.values())
			if (a.email != null && a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	private Account byNick(String nick) {
		for (Account a : accounts.values())
			if (a.nickname != null && a.nickname.equalsIgnoreCase(nick))
				return a;
		return null;
	}

	private Account byKfz(String kfz) {
		String n = normPlate(kfz);
		if (n.isEmpty())
			return null;
		for (Account a : accounts.values())
			if (a.kfz != null && normPlate(a.kfz).equals(n))
				return a;
		return null;
	}

	/** Fails if a non-empty nickname or plate is already held by an account other than me. */
	private void checkFree(Account me, String nick, String kfz) {
		Account o = nick.isEmpty() ? null : byNick(nick);
		if (o != null && o != me)
			throw new Fail("Dieser Nickname ist vergeben", "This nickname is taken");
		o = kfz.isEmpty() ? null : byKfz(kfz);
		if (o != null && o != me)
			throw new Fail("Dieses Kennzeichen ist bereits registriert", "This licence plate is already registered");
	}

	private Account auth(Map<String, String> p) {
		Account a = accounts.get((int) num(get(p, "sender")));
		if (a == null || !a.hash.equals(get(p, "hashstr")))
			throw new Fail("Nicht angemeldet", "Not logged in");
		return a;
	}

	private static void requireText(String msg) {
		if (msg.isEmpty())
			throw new Fail("Die Nachricht ist leer", "The message is empty");
	}

	/** Whether viewer v has role type ("kfz" = holder, "nonkfz"/"non_kfz" = writer) in c. */
	private static boolean inRole(Account v, Conv c, String type) {
		if (type.equals("kfz"))
			return c.holder == v;
		return (type.equals("nonkfz") || type.equals("non_kfz")) && c.writer == v;
	}

	private Conv findConv(Account v, String tid, String type) {
		Conv c = convs.get(num(tid));
		if (c == null || !inRole(v, c, type))
			throw new Fail("Unterhaltung nicht gefunden", "Conversation not found");
		return c;
	}

	private Msg findMsg(Account v, String mid, String type) {
		long id = num(mid);
		for (Conv c : convs.values())
			if (inRole(v, c, type))
				for (Msg m : c.msgs)
					if (m.id == id)
						return m;
		return null;
	}

	private void addMsg(Conv c, Account sender, String body) {
		Msg m = new Msg();
		m.id = nextMsg++;
		m.sender = sender;
		m.body = body;
		m.date = dateFormat.format(new Date());
		m.conv = c;
		c.msgs.add(m);
	}

	/** Unseen messages to v in c (v is a party of c). */
	private static int unseen(Account v, Conv c) {
		int n = 0;
		for (Msg m : c.msgs)
			if (!m.seen && m.sender != v)
				n++;
		return n;
	}

	private int unseenTotal(Account v) {
		int n = 0;
		for (Conv c : convs.values())
			if (c.writer == v || c.holder == v)
				n += unseen(v, c);
		return n;
	}

	private static Map<String, Object> threadJson(Account v, Conv c, String type) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("thread_id", c.id);
		t.put("thread_type", type);
		t.put("new_messages", unseen(v, c));
		t.put("thread_starter", displayName(c.writer));
		List<Object> list = new ArrayList<Object>();
		for (Msg m : c.msgs) {
			boolean mine = m.sender == v;
			Map<String, Object> j = new LinkedHashMap<String, Object>();
			j.put("id", m.id);
			j.put("body", m.body);
			j.put("date", m.date);
			j.put("seen", mine || m.seen ? 1 : 0);
			j.put("can_be_deleted", mine ? 1 : 0);
			j.put("float", mine ? "p1" : "p2");
			list.add(j);
		}
		t.put("messages", list);
		return t;
	}
}
