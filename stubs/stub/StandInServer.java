/*
 * Stand-in for the outside servers the app talks to (there is no real network here), as one HTTP
 * server on 127.0.0.1 at a free port:
 *  - a web site that shows a QR code and answers a round (/site/shotnget.php): it answers the INIT
 *    request with the commands the session was given and the final request with RESP, after
 *    decrypting and recording what the app sent;
 *  - the maker's servers: the signed blacklist (/sec/blacklist.php), the stats upload
 *    (/stats/send_stats.php), the page script update (/sec/javascript.php), the auto-connect page
 *    (/mobilehelp/install/android/plugin.php) and the plugin relay (/plugin/plugin_input.php, see
 *    PluginRelay).
 * Signatures use the stand-in signer key stubs/resources/signer_kpri.txt, whose public half is the
 * app's res/raw/kpub. pointHostsHere() sets the system properties shotnget.srv, shotnget.srv.vendor,
 * shotnget.app and shotnget.proxy that the app reads in place of its maker host names.
 */
package stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInServer {

	public static final String VERSION = "2.1.5";
	public static final String SITE_PATH = "/site/shotnget.php";
	/** Key the app puts before the stats when it hashes them (SynchroThread.sendStats). */
	private static final String STATS_KEY = "STATS_KEY_PLACEHOLDER";

	/** A site session: the commands it sends after INIT and the RESP it answers at the end. */
	static class Session {
		String rand, commands, signedHost, urlsign;
		String result = "0", msg = "", url = "";
		String init, received;
		final List<String> requests = new ArrayList<String>();
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		return t;
	});
	private final String base;
	private final PrivateKey signer;
	private final KeyPair siteKey;
	private final Path dir;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> stats = Collections.synchronizedList(new ArrayList<String>());
	private volatile String blacklist = "<BLACKLIST></BLACKLIST>";
	private volatile String script = null;
	public final PluginRelay relay;

	private StandInServer() throws Exception {
		signer = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.getMimeDecoder().decode(readSignerKey())));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		siteKey = g.generateKeyPair();
		dir = Files.createTempDirectory("standin");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		relay = new PluginRelay(this);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static StandInServer start() throws Exception {
		return new StandInServer();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** http://127.0.0.1:port */
	public String base() {
		return base;
	}

	/** Points the app's maker host names (srv.example, srv.vendor.example, app.example, proxy.example) here. */
	public void pointHostsHere() {
		System.setProperty("shotnget.srv", base);
		System.setProperty("shotnget.srv.vendor", base);
		System.setProperty("shotnget.app", base);
		System.setProperty("shotnget.proxy", base);
	}

	// ------------------------------------------------------------------ site sessions

	public String newSession(String commandsXml) throws Exception {
		return newSession(commandsXml, null);
	}

	/**
	 * commandsXml: the CMD elements sent in reply to INIT, as handler/RequestHandler reads them.
	 * signedHost: the host put in URLSIGN (e.g. "https://shop.example"); null gives base().
	 */
	public String newSession(String commandsXml, String signedHost) throws Exception {
		Session s = new Session();
		s.rand = newRand();
		s.commands = commandsXml == null ? "" : commandsXml;
		s.signedHost = signedHost == null ? base : signedHost;
		s.urlsign = urlsign(s.signedHost, "S", siteKpub());
		writeQr(s.rand, qrText(s.rand));
		sessions.put(s.rand, s);
		return s.rand;
	}

	/** RESP the session answers to the final request: result code ("0" by default), message, URL. */
	public void setResp(String rand, String result, String msg, String url) {
		Session s = sessions.get(rand);
		s.result = result == null ? "0" : result;
		s.msg = msg == null ? "" : msg;
		s.url = url == null ? "" : url;
	}

	/** Text of the site's QR code: its endpoint with ?shotnget=rand. */
	public String qrText(String rand) {
		return base + SITE_PATH + "?shotnget=" + rand;
	}

	/** The shotnget:// link form of the same round. */
	public String shotngetLink(String rand) throws Exception {
		return "shotnget://round?url=" + URLEncoder.encode(base + SITE_PATH, "UTF-8") + "&shotnget=" + rand;
	}

	/** PNG of the QR code of a site session or of a relay round. */
	public Path qrPng(String rand) {
		return dir.resolve(rand + ".png");
	}

	/** The INIT request the app sent, as received. */
	public String init(String rand) {
		return sessions.get(rand).init;
	}

	/** The last final request the app sent, with every encrypted PARAM value decrypted. */
	public String received(String rand) {
		return sessions.get(rand).received;
	}

	/** Every request body of the session, as received. */
	public List<String> requests(String rand) {
		return sessions.get(rand).requests;
	}

	/** Base64 X.509 public key of the site, the key the app encrypts for. */
	public String siteKpub() {
		return Base64.getEncoder().encodeToString(siteKey.getPublic().getEncoded());
	}

	// ------------------------------------------------------------------ maker's servers

	/** Servers the signed blacklist names (each SRV compared as the app compares it). */
	public void setBlacklist(String... servers) {
		StringBuilder sb = new StringBuilder("<BLACKLIST>");
		for (String s : servers)
			sb.append("<SRV>").append(esc(s)).append("</SRV>");
		blacklist = sb.append("</BLACKLIST>").toString();
	}

	/** Publishes a page script; while none is published the app's own counts as current. */
	public void setScript(String js) {
		script = js;
	}

	/** Stats bodies received with a valid Certphone-Keystat. */
	public List<String> stats() {
		return stats;
	}

	/** "METHOD /path" of every request, in order. */
	public List<String> log() {
		return log;
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			log.add(ex.getRequestMethod() + " " + path);
			if (path.equals(SITE_PATH)) {
				send(ex, 200, "text/xml; charset=UTF-8", site(body).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/sec/blacklist.php")) {
				blacklist(ex);
			} else if (path.equals("/stats/send_stats.php")) {
				String key = ex.getRequestHeaders().getFirst("Certphone-Keystat");
				boolean ok = key != null && key.equals(b64(sha1((STATS_KEY + body).getBytes(StandardCharsets.UTF_8))));
				if (ok)
					stats.add(body);
				send(ex, 200, "text/plain", (ok ? "SUCCESS" : "ERROR").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/sec/javascript.php")) {
				script(ex);
			} else if (path.equals("/mobilehelp/install/android/plugin.php")) {
				String q = ex.getRequestURI().getQuery();
				boolean fr = q != null && q.contains("lang=fr");
				String page = "<html><body><h1>" + (fr ? "Connexion automatique" : "Auto-connect")
						+ "</h1><p>" + (fr ? "Installez le module sur votre ordinateur." : "Install the plugin on your computer.")
						+ "</p></body></html>";
				send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/plugin/plugin_input.php")) {
				String reply = relay.handle(body);
				if (reply == null)
					send(ex, 504, "text/plain", new byte[0]);
				else
					send(ex, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/qr")) {
				String q = ex.getRequestURI().getQuery();
				Path png = q == null ? null : qrPng(q.replace("rand=", ""));
				if (png != null && Files.exists(png))
					send(ex, 200, "image/png", Files.readAllBytes(png));
				else
					send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The site's round: INIT gets the session's commands, any other request the RESP. */
	private String site(String body) throws Exception {
		Document d = parse(body);
		String rand = text(d.getDocumentElement(), "RAND");
		Session s = rand == null ? null : sessions.get(rand);
		if (s == null)
			return srvtocp(rand, urlsign(base, "S", siteKpub()), resp("1", "", ""));
		synchronized (s) {
			s.requests.add(body);
			if (hasCmd(d, "INIT")) {
				s.init = body;
				return srvtocp(s.rand, s.urlsign, s.commands);
			}
			s.received = decrypt(d);
			return srvtocp(s.rand, s.urlsign, resp(s.result, s.msg, s.url));
		}
	}

	/** SynchroThread.getBlacklist: "SUCCESS" when the phone's hash is current, else the signed list. */
	private void blacklist(HttpExchange ex) throws Exception {
		String list = blacklist;
		String hash = ex.getRequestHeaders().getFirst("Certphone-Hashblacklist");
		if (b64(sha1(list.getBytes(StandardCharsets.UTF_8))).equals(hash)) {
			send(ex, 200, "text/plain", "SUCCESS".getBytes(StandardCharsets.UTF_8));
		} else {
			ex.getResponseHeaders().add("Certphone-Signblacklist", b64(sign((signedList != null ? signedList : list).getBytes(StandardCharsets.UTF_8))));
			send(ex, 200, "text/xml", list.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** NavigationScriptUpdaterTask: "SUCCESS" when the phone's script is current, else the signed script. */
	private void script(HttpExchange ex) throws Exception {
		String js = script;
		String hash = ex.getRequestHeaders().getFirst("Certphone-Hashjavascript");
		if (js == null || b64(sha1(js.getBytes(StandardCharsets.UTF_8))).equals(hash)) {
			send(ex, 200, "text/plain", "SUCCESS".getBytes(StandardCharsets.UTF_8));
		} else {
			if (scriptSigned)
				ex.getResponseHeaders().add("Certphone-Signjavascript", b64(sign(js.getBytes(StandardCharsets.UTF_8))));
			send(ex, 200, "application/javascript", js.getBytes(StandardCharsets.UTF_8));
		}
	}

	// ------------------------------------------------------------------ shared helpers

	String newRand() {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	void writeQr(String rand, String text) throws Exception {
		MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), "PNG", qrPng(rand));
	}

	/** New URLSIGN form: sig,host,type,time,kpub with sig the signer's SHA-1 PKCS#1 signature of the rest. */
	String urlsign(String host, String type, String kpub) throws Exception {
		String data = host + "," + type + "," + (System.currentTimeMillis() / 1000) + "," + kpub;
		return b64(sign(data.getBytes(StandardCharsets.UTF_8))) + "," + data;
	}

	static String srvtocp(String rand, String urlsign, String commands) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SRVTOCP><VER>" + VERSION + "</VER>"
				+ (rand == null ? "" : "<RAND>" + esc(rand) + "</RAND>")
				+ "<URLSIGN>" + esc(urlsign) + "</URLSIGN><CMDS>" + commands + "</CMDS></SRVTOCP>";
	}

	static String resp(String result, String msg, String url) {
		return "<CMD VALUE=\"RESP\"><RESULT>" + esc(result) + "</RESULT>"
				+ (msg.isEmpty() ? "" : "<MSG>" + esc(msg) + "</MSG>")
				+ (url.isEmpty() ? "" : "<URL>" + esc(url) + "</URL>") + "</CMD>";
	}

	private byte[] sign(byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(signer);
		s.update(data);
		return s.sign();
	}

	/**
	 * Decrypts what Fiche.serialiser sent: UKEY is the record key RSA-encrypted for the site, and
	 * each PARAM whose SEC is not "P" is AES-CBC (zero IV) under that key, Base64. A value that
	 * does not decrypt is left as sent.
	 */
	private String decrypt(Document d) throws Exception {
		NodeList cpdatas = d.getElementsByTagName("CPDATA");
		for (int i = 0; i < cpdatas.getLength(); i++) {
			Element cp = (Element) cpdatas.item(i);
			String ukey = text(cp, "UKEY");
			if (ukey == null || ukey.isEmpty())
				continue;
			byte[] key = recordKey(ukey);
			NodeList params = cp.getElementsByTagName("PARAM");
			for (int j = 0; j < params.getLength(); j++) {
				Element p = (Element) params.item(j);
				String v = p.getTextContent();
				if ("P".equals(p.getAttribute("SEC")) || v.isEmpty())
					continue;
				try {
					p.setTextContent(new String(paramValue(key, v), StandardCharsets.UTF_8));
				} catch (Exception e) {
					// left as sent
				}
			}
		}
		StringWriter w = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(d), new StreamResult(w));
		return w.toString();
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Text of the first descendant element with that name, or null. */
	static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	/** The CMD element of the request with that VALUE, or null. */
	static Element cmd(Document d, String value) {
		NodeList l = d.getElementsByTagName("CMD");
		for (int i = 0; i < l.getLength(); i++)
			if (value.equals(((Element) l.item(i)).getAttribute("VALUE")))
				return (Element) l.item(i);
		return null;
	}

	static boolean hasCmd(Document d, String value) {
		return cmd(d, value) != null;
	}

	/** True when the element has child elements (the app's INIT has; the relay's plugin side's has not). */
	static boolean hasChildElements(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return true;
		return false;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static byte[] sha1(byte[] b) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(b);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** signer_kpri.txt: system property shotnget.signer (a path), the class path, or stubs/resources. */
	private static String readSignerKey() throws IOException {
		String p = System.getProperty("shotnget.signer");
		if (p != null)
			return new String(Files.readAllBytes(Paths.get(p)), StandardCharsets.US_ASCII);
		InputStream in = StandInServer.class.getResourceAsStream("/signer_kpri.txt");
		if (in != null)
			try {
				return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
			} finally {
				in.close();
			}
		return new String(Files.readAllBytes(Paths.get("stubs/resources/signer_kpri.txt")), StandardCharsets.US_ASCII);
	}

	private volatile boolean scriptSigned = true;

	/** false: the published page script goes out without its Certphone-Signjavascript signature. */
	public void signScript(boolean signed) {
		scriptSigned = signed;
	}

	/** A site session whose URLSIGN has that server type: "P" lets the site send a PLUGIN command. */
	public String newSession(String commandsXml, String signedHost, String type) throws Exception {
		Session s = sessions.get(newSession(commandsXml, signedHost));
		s.urlsign = urlsign(s.signedHost, type, siteKpub());
		return s.rand;
	}

	private volatile String signedList;

	/** Signs the blacklist it serves as if it named these servers: a signature that does not verify. */
	public void signBlacklistAs(String... servers) {
		String served = blacklist;
		setBlacklist(servers);
		signedList = blacklist;
		blacklist = served;
	}

	// ------------------------------------------------------------------ for the error paths

	/** PNG of a QR code holding any text (a page without ?shotnget=, a text without host...). */
	public Path qrPngOf(String text) throws Exception {
		String name = newRand();
		writeQr(name, text);
		return qrPng(name);
	}

	/** Spoils the session's URLSIGN: its time no longer matches what the signer signed. */
	public void spoilUrlsign(String rand) {
		Session s = sessions.get(rand);
		String[] f = s.urlsign.split(",");
		f[3] = "0";
		s.urlsign = String.join(",", f);
	}

	/** The site's next n requests get no answer (the connection is closed), as when it is unreachable. */
	public void drop(int n) {
		java.util.concurrent.atomic.AtomicInteger left = new java.util.concurrent.atomic.AtomicInteger(n);
		try {
			http.removeContext(SITE_PATH);
		} catch (IllegalArgumentException e) {
			// none yet: "/" serves the site
		}
		http.createContext(SITE_PATH, ex -> {
			if (left.getAndDecrement() > 0)
				ex.close();
			else
				handle(ex);
		});
	}

	/**
	 * Decrypted bytes of the first PARAM of that type in the session's last request: binary
	 * values (certificates) that received() can only show as text.
	 */
	public byte[] paramBytes(String rand, String type) throws Exception {
		List<String> r = requests(rand);
		NodeList params = parse(r.get(r.size() - 1)).getElementsByTagName("PARAM");
		for (int i = 0; i < params.getLength(); i++) {
			Element p = (Element) params.item(i);
			if (!type.equals(p.getAttribute("TYPE")))
				continue;
			return paramValue(recordKey(text((Element) p.getParentNode().getParentNode(), "UKEY")), p.getTextContent());
		}
		return null;
	}

	/** A record's key from its UKEY (Base64, RSA-encrypted for the site). */
	private byte[] recordKey(String ukey) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, siteKey.getPrivate());
		return rsa.doFinal(Base64.getMimeDecoder().decode(ukey));
	}

	/** A PARAM's value (Base64, AES-CBC with a zero IV under the record's key), decrypted. */
	private static byte[] paramValue(byte[] key, String value) throws Exception {
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return aes.doFinal(Base64.getMimeDecoder().decode(value));
	}
}
