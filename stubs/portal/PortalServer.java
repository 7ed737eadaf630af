/*
 * Each request runs through the synchronized handle, so routing and every change to the parsed
 * data tree, the sessions map and the deposit counter happen one at a time. Routes that need a
 * user accept the user_code, user_token and user_key tags of the request body only if they match
 * the token pair saved by that user's latest login. Replies wrap the route's output in one xml
 * root, and many fields are Base64-encoded. An unknown path gets 404, and the apk path gets
 * generated bytes of the configured size.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A small working replacement of the shipping portal's mobile XML API, for tests and the start example.
 * It answers the app's requests by path (any host) from the fictitious data of stubs/portal-data.xml; logins,
 * replies, users and deposit orders stay in memory. The app calls https:// and reaches it through
 * https.proxyHost/https.proxyPort: a small CONNECT front answers the proxy request, serves TLS in the tunnel as
 * every portal hostname (stubs/portal.p12, a self-signed certificate; clients trust stubs/portal-trust.p12) and
 * hands the plain bytes to the HTTP server, which also answers plain http.proxyHost requests on its own port.
 */
public class PortalServer {
	private static final String[] ORDER_STATUS = { "待检查", "未确认", "已确认", "已交寄", "已收货", "已发货", "已删除" };
	private static final String[] EVENT_CLASS = { "问题件", "特殊订单", "下架申请", "拍照申请", "关闭仓储", "其他" };
	private static final String[] EVENT_STATUS = { "草稿", "打开", "待关闭", "关闭", "归档" };
	private static final String NO = "<state>N</state>", NO64 = "<state>" + b64("N") + "</state>";

	private static final char[] KEY_PASSWORD = "portal".toCharArray();

	private final HttpServer server;
	private final ServerSocket front;
	private final SSLContext tls;
	private final Element data, version;
	private final Map<String, String[]> sessions = new HashMap<>();
	private int deposits;

	private PortalServer(int port, int frontPort, String dataFile) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile)).getDocumentElement();
		version = kids(data, "version").get(0);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		tls = SSLContext.getInstance("TLS");
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(new File(dataFile).getParentFile(), "portal.p12"), KEY_PASSWORD), KEY_PASSWORD);
		tls.init(keys.getKeyManagers(), null, null);
		front = new ServerSocket(frontPort, 0, InetAddress.getLoopbackAddress());
		daemon(this::front);
	}

	/** Starts on port (0: a free one) with stubs/portal-data.xml of the working directory. */
	public static PortalServer start(int port) throws Exception {
		return new PortalServer(port, 0, "stubs/portal-data.xml");
	}

	/**
	 * Arguments: [port, default 8089; the CONNECT front on port+1] [data file, default stubs/portal-data.xml,
	 * with portal.p12 beside it]; prints both ports.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		PortalServer p = new PortalServer(port, port + 1, args.length > 1 ? args[1] : "stubs/portal-data.xml");
		System.out.println("http " + p.port() + ", https (CONNECT) " + p.httpsPort());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The port of the CONNECT front (https.proxyPort). */
	public int httpsPort() {
		return front.getLocalPort();
	}

	public void stop() throws IOException {
		server.stop(0);
		front.close();
	}

	// each CONNECT: answer it, then TLS as the named host and the decrypted bytes to and from the HTTP server
	private void front() {
		while (!front.isClosed()) {
			try {
				Socket c = front.accept();
				daemon(() -> {
					try (c) {
						InputStream in = c.getInputStream();
						for (int b, n = 0; n < 4 && (b = in.read()) >= 0;) n = b == "\r\n\r\n".charAt(n) ? n + 1 : b == '\r' ? 1 : 0;
						c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
						// turned to server mode: Conscrypt (under Robolectric) has no server-side createSocket(c, in, true)
						SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(c, null, c.getPort(), true);
						Socket http = new Socket(InetAddress.getLoopbackAddress(), port());
						s.setUseClientMode(false);
						daemon(() -> pipe(s, http));
						pipe(http, s);
					} catch (IOException e) {
						// the client went away
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	// copies until either side ends, then closes both
	private static void pipe(Socket from, Socket to) {
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// the other side closed first
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** The version code version.xml offers (1 in the data, the app's own). */
	public synchronized void setVersion(int vercode) {
		version.setAttribute("vercode", String.valueOf(vercode));
	}

	/** The version code as version.xml serves it, text as given (e.g. with a trailing newline). */
	public synchronized void setVersion(String vercode) {
		version.setAttribute("vercode", vercode);
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath().replaceAll("/+$", ""), type = "text/xml; charset=utf-8";
		byte[] out;
		if (p.equals(version.getAttribute("apk"))) {
			type = "application/vnd.android.package-archive";
			out = new byte[Integer.parseInt(version.getAttribute("size"))];
			for (int i = 0; i < out.length; i++) out[i] = (byte) (i * 31 + i / 251);
			System.arraycopy(new byte[] { 'P', 'K', 3, 4 }, 0, out, 0, 4);
		} else {
			String body;
			try {
				body = route(p, x.getRequestURI().getRawQuery(), request(x.getRequestBody().readAllBytes()));
			} catch (RuntimeException e) {
				body = fail("服务器错误: " + e);
			}
			if (body == null) {
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
			out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml>" + body + "</xml>").getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, out.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(out);
		}
	}

	private String route(String p, String query, Map<String, String> q) {
		Map<String, String> seg = new HashMap<>();
		String[] s = p.split("/");
		for (int i = 0; i + 1 < s.length; i++) seg.put(s[i], s[i + 1]);
		StringBuilder b = new StringBuilder();
		Element u = user(q);
		if (p.startsWith("/billing/mobile-billing/bill/")) return bills(u, seg.get("page"), seg.get("pageSize"));
		if (p.startsWith("/news-list/get-list/")) {
			for (Element n : page(filter(kids(data, "news"), e -> e.getAttribute("cat").equals(seg.get("categoryId"))), seg.get("page"), seg.get("pageSize")))
				item(b, "info", n, "publishTime", "title content", "");
			return b.toString();
		}
		if (p.startsWith("/news-list/get-faq/")) {
			for (Element n : page(kids(data, "faq"), seg.get("page"), seg.get("pageSize"))) item(b, "info", n, "", "question answer", "");
			return b.toString();
		}
		if (p.startsWith("/event/event-mobile/") && !p.endsWith("/list")) return event(p.substring(20), u, q.get("eventId"), q.get("replyContent"));
		switch (p) {
		case "/mobile-login/login-new":
			return login(q.get("userCode"), q.get("password"));
		case "/user/register-mobile/register-new":
			return register(q);
		case "/user/register-mobile/select-city":
		case "/user/register-mobile/select-diss":
			String parent = q.get(p.endsWith("city") ? "province" : "city");
			for (Element r : filter(kids(data, "region"), e -> e.getAttribute("parent").equals(parent))) item(b, "key", r, "", "region_id cn_name", "");
			return b.toString();
		case "/user/index-mobile/index":
			if (u == null) return NO;
			b.append("<state>Y</state>").append(t("eventCount", String.valueOf(kids(u, "event").size()), false));
			item(b, null, u, "accountCategory userCode userName ubValue lastLogTime userStatus validityDate company trueName phone email address checkDate name telephone mobilePhone spareMobile", "", "");
			return b.toString();
		case "/default/mobile-login/gen-deposit-order":
			if (u == null) return fail("登录已过期,请重新登录");
			if (!(num(q.get("amount")) > 0)) return fail("充值金额必须大于0");
			return ok("充值订单已生成") + t("order_code", "DP" + now().substring(0, 10).replace("-", "") + String.format(Locale.ROOT, "%04d", ++deposits), true)
					+ t("amount", money(num(q.get("amount"))), true);
		case "/order/order-mobile/query-status-order": {
			List<Element> all = u == null ? List.of() : filter(kids(u, "order"), e -> e.getAttribute("status").equals(q.get("status")));
			List<Element> l = page(all, q.get("page"), q.get("pageSize"));
			if (l.isEmpty()) return NO;
			b.append("<state>Y</state><count>").append(all.size()).append("</count>");
			for (Element o : l) item(b, "key", o, "order_code recipient_name recipient_en_name", "", "");
			return b.toString();
		}
		case "/order/order-mobile/info":
			return order(u == null ? null : find(kids(u, "order"), "order_code", q.get("order_code")), q.get("partialTeam"));
		case "/event/event-mobile/list": {
			List<Element> l = u == null ? List.of() : page(filter(kids(u, "event"), e -> e.getAttribute("cls").equals(q.get("event_class"))
					&& e.getAttribute("status").equals(q.get("status"))), q.get("page"), q.get("pageSize"));
			if (l.isEmpty()) return NO;
			b.append("<state>Y</state>");
			for (Element e : l) item(b, "key", e, "required_reply_time event_id order_code", "title", t("replyCount", String.valueOf(kids(e, "reply").size()), false));
			return b.toString();
		}
		case "/pickup/pickup-bill-mobile/index": {
			if (u == null) return "";
			List<Element> all = filter(kids(u, "pickup"), e -> e.getAttribute("cls").equals(q.get("pickup_class")));
			b.append(t("count", String.valueOf(all.size()), true));
			for (Element e : page(all, q.get("currentPage"), q.get("pageSize")))
				item(b, "key", e, "", "pickup_code pickup_date number pickup_bill_id", "");
			return b.toString();
		}
		case "/pickup/pickup-bill-mobile/info": {
			if (u == null) return fail("登录已过期,请重新登录");
			Element e = find(kids(u, "pickup"), "pickup_bill_id", q.get("pickup_bill_id"));
			if (e == null) return fail("取货单不存在");
			item(b.append(ok("查询成功")), null, e, "", "pickup_code pickup_date number", "");
			return b.toString();
		}
		case "/track/track/to-xml-new": {
			String n = query == null ? "" : URLDecoder.decode(query.replaceFirst("^(.*&)?number=", "").replaceFirst("&.*", ""), StandardCharsets.UTF_8).trim();
			Element e = n.isEmpty() ? null : first(filter(kids(data, "track"), r -> r.getAttribute("number").equalsIgnoreCase(n) || r.getAttribute("order_id").equalsIgnoreCase(n)));
			if (e == null) return "<status>0</status><message>没有此号的跟踪信息</message>";
			item(b.append("<status>1</status><message></message>"), null, e, "order_id weight destination", "", "");
			for (Element r : kids(e, "t")) item(b, "Track", r, "track_date location activity", "", "");
			return b.toString();
		}
		case "/logistics/shipping-mobile":
			return rates(q);
		case "/mobileapp/android/version.xml":
			return t("appname", version.getAttribute("appname"), false) + t("vercode", version.getAttribute("vercode"), false)
					+ t("apkurl", "https://www.shipping-portal.example" + version.getAttribute("apk"), false);
		}
		return null;
	}

	private String login(String code, String password) {
		Element u = find(kids(data, "user"), "userCode", code);
		if (u == null || !u.getAttribute("password").equals(password)) return fail("用户名或密码错误");
		String[] s = { UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", "") };
		sessions.put(code, s);
		u.setAttribute("lastLogTime", now());
		return ok("登陆成功") + t("user_code", code, false) + t("user_token", s[0], false) + t("user_key", s[1], false);
	}

	private String register(Map<String, String> q) {
		String n = q.getOrDefault("user_name", ""), pw = q.getOrDefault("password", "");
		if (n.length() < 6 || n.length() > 20) return fail("用户名长度应为6-20位");
		if (find(kids(data, "user"), "userCode", n) != null) return fail("用户名已存在");
		if (pw.isEmpty() || !pw.equals(q.get("confirm"))) return fail("两次密码输入不一致");
		if (q.getOrDefault("province", "").isEmpty()) return fail("请选择区域");
		if (!"Y".equals(q.get("agree"))) return fail("请同意服务条款");
		String address = "";
		for (String id : new String[] { q.get("city"), q.get("area") }) {
			Element r = find(kids(data, "region"), "region_id", id);
			address += r == null ? "" : r.getAttribute("cn_name");
		}
		Element u = data.getOwnerDocument().createElement("user");
		String[] a = { "userCode", n, "password", pw, "userName", n, "accountCategory", "普通客户", "ubValue", "0.00", "userStatus", "正常",
				"checkDate", now().substring(0, 10), "phone", q.get("tel"), "email", q.get("e-mail"), "address", address + q.getOrDefault("address", "") };
		for (int i = 0; i < a.length; i += 2) u.setAttribute(a[i], a[i + 1] == null ? "" : a[i + 1]);
		data.appendChild(u);
		return ok("注册成功") + t("user_code", n, false);
	}

	// newest first; each bill's current_balance follows from the user's balance back through the newer bills
	private String bills(Element u, String page, String size) {
		if (u == null) return NO;
		List<String> rows = new ArrayList<>();
		double balance = num(u.getAttribute("ubValue"));
		for (Element e : kids(u, "bill")) {
			StringBuilder b = new StringBuilder();
			item(b, "bill", e, "", "type money remark time", t("current_balance", money(balance), true));
			rows.add(b.toString());
			balance -= num(e.getAttribute("type")) * num(e.getAttribute("money"));
		}
		List<String> l = page(rows, page, size);
		return l.isEmpty() ? NO : "<state>Y</state>" + String.join("", l);
	}

	// partialTeam 1 basics, 0 order, 2 parcels with their declared worth, 3 extras with the operation log
	private String order(Element o, String part) {
		if (o == null || !Arrays.asList("0", "1", "2", "3").contains(part)) return NO64;
		StringBuilder b = new StringBuilder();
		List<Element> ps = kids(o, "parcel"), logs = kids(o, "log");
		if (part.equals("1")) item(b, null, o, "", "order_code recipient_name country_name recipient_address recipient_phone", "");
		if (part.equals("0")) item(b, null, o, "", "order_code add_time delivery_time send_time tracking_number total_fee info",
				t("statusLang", label(ORDER_STATUS, num(o.getAttribute("status"))), true));
		if (part.equals("2")) {
			double worth = 0;
			b.append(t("state", "Y", true)).append(t("sum", String.valueOf(ps.size()), true)).append(t("file_type", o.getAttribute("file_type"), true));
			for (Element p : ps) {
				worth += num(p.getAttribute("detail_quantity")) * num(p.getAttribute("detail_price"));
				item(b, "key", p, "", "custom_label detail_desc detail_desc_cn origin detail_quantity detail_price hs_code", "");
			}
			b.append(t("worth", money(worth), true));
		}
		if (part.equals("3")) {
			item(b, null, o, "", "e_signature is_return with_battery evaluate", t("count", String.valueOf(logs.size()), true));
			for (Element g : logs) item(b, "key", g, "", "user_name add_time content", "");
		}
		return b.toString();
	}

	private String event(String action, Element u, String id, String reply) {
		Element ev = u == null ? null : find(kids(u, "event"), "event_id", id);
		StringBuilder b = new StringBuilder();
		if (action.equals("reply-submit")) {
			String c = reply == null ? "" : reply.trim(), st = ev == null ? "" : ev.getAttribute("status");
			boolean open = !c.isEmpty() && (st.equals("2") || st.equals("5"));
			if (open) {
				Element r = (Element) ev.appendChild(data.getOwnerDocument().createElement("reply"));
				r.setAttribute("username", u.getAttribute("userCode"));
				r.setAttribute("add_time", now());
				r.setAttribute("reply_content", c);
			}
			return t("success", open ? "Y" : "N", true);
		}
		if (ev == null) return NO64;
		List<Element> ps = kids(ev, "product");
		switch (action) {
		case "attachment":
			item(b, null, ev, "", "event_d_type handler description add_time", t("event_class", label(EVENT_CLASS, num(ev.getAttribute("cls")) - 1), true)
					+ t("status", label(EVENT_STATUS, num(ev.getAttribute("status")) - 1), true));
			for (Element a : kids(ev, "attach")) item(b, "key", a, "", "attachment_name attachment_url", "");
			return b.toString();
		case "reply-list":
			for (Element r : kids(ev, "reply")) {
				StringBuilder at = new StringBuilder("<reply_attachment>");
				for (Element a : kids(r, "attach")) item(at, "key", a, "", "attachment_name attachment_url", "");
				item(b, "key", r, "", "username add_time reply_content", t("count", String.valueOf(kids(r, "attach").size()), true) + at + "</reply_attachment>");
			}
			return b.toString();
		case "log-list":
			for (Element g : kids(ev, "log")) item(b, "key", g, "", "username add_time note", "");
			return b.toString();
		case "off-shelf":
			if (ps.isEmpty()) return NO64;
			b.append(t("state", "Y", true)).append(t("taketime", ev.getAttribute("taketime"), true));
			for (Element p : ps) item(b, "key", p, "", "productName storeNum quantity offNum", "");
			return b.toString();
		case "weight":
			if (ps.isEmpty()) return NO64;
			double count = 0, weight = 0;
			for (Element p : ps) {
				count += num(p.getAttribute("storeNum"));
				weight += num(p.getAttribute("storeNum")) * num(p.getAttribute("weight"));
			}
			return t("state", "Y", true) + t("name", ev.getAttribute("storage"), true) + t("allcount", String.valueOf((long) count), true)
					+ t("allweight", money(weight), true);
		}
		return null;
	}

	// every product of the category served from the centre to the country; fees on the charged weight
	// (the larger of actual and volume weight L*W*H/5000)
	private String rates(Map<String, String> q) {
		StringBuilder b = new StringBuilder();
		double w = num(q.get("weight")), vol = num(q.get("length")) * num(q.get("width")) * num(q.get("height")) / 5000;
		if (!(w > 0)) return "";
		for (Element p : filter(kids(data, "product"), e -> e.getAttribute("cat").equals(q.get("category"))
				&& Arrays.asList(e.getAttribute("centres").split(",")).contains(q.get("division_id")))) {
			for (Element r : kids(p, "rate")) {
				if (!r.getAttribute("country").equalsIgnoreCase(String.valueOf(q.get("country")).trim())) continue;
				double cw = vol > w ? vol : w;
				double base = num(r.getAttribute("base")) + num(r.getAttribute("kg")) * cw, gas = base * num(p.getAttribute("fuel")) / 100;
				item(b, "key", p, "", "cn_name st_code is_tracking is_weight", t("baseFee", money(base), true) + t("gasFee", money(gas), true)
						+ t("costTime", r.getAttribute("costTime"), true) + t("total", money(base + gas), true));
			}
		}
		return b.toString();
	}

	// the user whose user_code, user_token and user_key are those of the latest login, else null
	private Element user(Map<String, String> q) {
		String[] s = sessions.get(q.get("user_code"));
		return s == null || !s[0].equals(q.get("user_token")) || !s[1].equals(q.get("user_key")) ? null : find(kids(data, "user"), "userCode", q.get("user_code"));
	}

	private static Map<String, String> request(byte[] body) {
		Map<String, String> m = new HashMap<>();
		if (new String(body, StandardCharsets.UTF_8).isBlank()) return m;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList all = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) m.put(all.item(i).getNodeName(), all.item(i).getTextContent());
		} catch (Exception e) {
			// not XML: no request tags
		}
		return m;
	}

	private static List<Element> kids(Element parent, String tag) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tag)) l.add((Element) n);
		return l;
	}

	private static List<Element> filter(List<Element> l, Predicate<Element> f) {
		l.removeIf(f.negate());
		return l;
	}

	private static Element find(List<Element> l, String attribute, String value) {
		return first(filter(l, e -> e.getAttribute(attribute).equals(value)));
	}

	private static Element first(List<Element> l) {
		return l.isEmpty() ? null : l.get(0);
	}

	private static <T> List<T> page(List<T> l, String page, String size) {
		int s = num(size) > 0 ? (int) num(size) : 10, from = (Math.max(1, (int) num(page)) - 1) * s;
		return from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + s));
	}

	// the attributes named in plain and encoded (Base64) as elements, then extra; inside <tag> unless tag is null
	private static void item(StringBuilder b, String tag, Element e, String plain, String encoded, String extra) {
		if (tag != null) b.append('<').append(tag).append('>');
		for (String f : plain.split(" ")) if (!f.isEmpty()) b.append(t(f, e.getAttribute(f), false));
		for (String f : encoded.split(" ")) if (!f.isEmpty()) b.append(t(f, e.getAttribute(f), true));
		b.append(extra);
		if (tag != null) b.append("</").append(tag).append('>');
	}

	private static String t(String tag, String v, boolean base64) {
		String s = v == null ? "" : v;
		return "<" + tag + ">" + (base64 ? b64(s) : s.replace("&", "&amp;").replace("<", "&lt;")) + "</" + tag + ">";
	}

	private static String ok(String message) {
		return "<status>1</status><message>" + b64(message) + "</message>";
	}

	private static String fail(String message) {
		return "<status>0</status><message>" + b64(message) + "</message>";
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	private static String money(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	private static String label(String[] labels, double i) {
		return i >= 0 && i < labels.length ? labels[(int) i] : "";
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
