/*
 * Stand-in for the tracking server that the app talks to (the real one can't be had here): a
 * small HTTP server on 127.0.0.1 with accounts given as user:password.
 *   /upload  (setting set_url)     takes the positions of a user in the form field xml
 *   /mail    (setting messageurl)  passes mail between the accounts
 * Start: java stubs/TrackingServer.java PORT user:password [user:password ...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TrackingServer {

	final Map<String, String> accounts = new HashMap<>();
	/** Every position taken, each as its tags and their text, in the order they came. */
	public final List<Map<String, String>> positions = new ArrayList<>();
	/** The mail waiting for each account. */
	public final Map<String, List<String[]>> mail = new HashMap<>();
	final HttpServer http;

	public TrackingServer(int port, String... users) throws Exception {
		for (String u : users) {
			String[] a = u.split(":", 2);
			accounts.put(a[0], a[1]);
			mail.put(a[0], new ArrayList<>());
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/upload", ex -> answer(ex, upload(form(ex))));
		http.createContext("/mail", ex -> answer(ex, mail(form(ex))));
		http.start();
	}

	public static void main(String[] args) throws Exception {
		String[] users = new String[args.length - 1];
		System.arraycopy(args, 1, users, 0, users.length);
		new TrackingServer(Integer.parseInt(args[0]), users);
		System.out.println("tracking server on http://127.0.0.1:" + args[0] + "/upload and /mail");
	}

	public void stop() {
		http.stop(0);
	}

	static Map<String, String> form(HttpExchange ex) throws java.io.IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		// HttpClient's form entity is ISO-8859-1 unless its content type says otherwise.
		Charset cs = type.contains("charset=") ? Charset.forName(type.replaceAll(".*charset=", ""))
				: StandardCharsets.ISO_8859_1;
		Map<String, String> f = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) f.put(URLDecoder.decode(kv[0], cs), URLDecoder.decode(kv[1], cs));
		}
		return f;
	}

	static void answer(HttpExchange ex, String xml) throws java.io.IOException {
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	boolean known(Map<String, String> f) {
		return f.get("passwd") != null && f.get("passwd").equals(accounts.get(f.get("user")));
	}

	static String result(int result, String type, String text) {
		return "<root><result>" + result + "</result><message><type>" + type + "</type><content>"
				+ esc(text) + "</content></message></root>";
	}

	synchronized String upload(Map<String, String> f) {
		if (!known(f)) return result(1, "error", "Benutzer oder Passwort falsch");
		List<Map<String, String>> taken = new ArrayList<>();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(f.get("xml").getBytes(StandardCharsets.UTF_8)))
					.getElementsByTagName("gpsdata");
			for (int i = 0; i < nodes.getLength(); i++) {
				Map<String, String> p = new LinkedHashMap<>();
				p.put("user", f.get("user"));
				p.put("action", f.get("action"));
				p.put("profil", f.get("profil"));
				NodeList tags = ((Element) nodes.item(i)).getElementsByTagName("*");
				for (int t = 0; t < tags.getLength(); t++) p.put(tags.item(t).getNodeName(), tags.item(t).getTextContent());
				Double.parseDouble(p.get("latitude"));
				Double.parseDouble(p.get("longitude"));
				taken.add(p);
			}
		} catch (Exception e) {
			return result(2, "error", "Positionen nicht lesbar");
		}
		positions.addAll(taken);
		return result(0, "info", taken.size() + " Positionen empfangen");
	}

	/** A post with txt sends mail to every other account; one without fetches the poster's. */
	public synchronized String mail(Map<String, String> f) {
		if (!known(f)) return "<root><result>1</result><info>Benutzer oder Passwort falsch</info></root>";
		String user = f.get("user");
		String txt = f.get("txt");
		if (txt == null) {
			StringBuilder xml = new StringBuilder("<root>");
			for (String[] m : mail.get(user))
				xml.append("<message><from>").append(esc(m[0])).append("</from><time>").append(m[1])
						.append("</time><text>").append(esc(m[2])).append("</text></message>");
			mail.get(user).clear();
			return xml + "</root>";
		}
		if (txt.trim().isEmpty()) return "<root><result>1</result><info>Die Nachricht ist leer</info></root>";
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		for (String other : mail.keySet())
			if (!other.equals(user)) mail.get(other).add(new String[] { user, time, txt });
		return "<root><result>0</result><info/></root>";
	}
}
