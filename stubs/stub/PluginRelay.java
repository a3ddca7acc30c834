/*
 * Stand-in for the maker's plugin relay (plugin/plugin_input.php on srv.vendor.example and
 * proxy.example), part of StandInServer. It joins two phones:
 *  - the plugin side (PluginActivity): CONNECT gets a rand and the URL of a QR image; its INIT is
 *    held until the other phone has posted its INIT; its PLUGIN + READ is held until the other
 *    phone answers, and gets that answer (the other phone's request, as sent) as the text of a
 *    READ command in its reply;
 *  - the scanning side (ShotActivity, which scanned the QR code): its INIT gets, once the plugin
 *    side has posted PLUGIN + READ, a PLUGIN and a READ command in the form handler/RequestHandler
 *    reads, with a URLSIGN of type "P" whose key is the plugin side's public key; its final
 *    request gets RESP 0.
 */
package stub;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class PluginRelay {

	/** How long a held request waits for the other phone. */
	static final long HOLD_MS = 120000;

	static class Round {
		String pluginInit, phoneInit, pluginRequest, answer, urlsign, commands;
	}

	private final StandInServer srv;
	private final Map<String, Round> rounds = new ConcurrentHashMap<String, Round>();
	private volatile String lastRand;

	PluginRelay(StandInServer srv) {
		this.srv = srv;
	}

	/** Rand of the latest CONNECT. */
	public String lastRand() {
		return lastRand;
	}

	/** Text of a round's QR code, which the scanning phone reads. */
	public String qrText(String rand) {
		return srv.base() + "/plugin/plugin_input.php?shotnget=" + rand;
	}

	/** PLUGIN + READ request of the plugin side, as received. */
	public String pluginRequest(String rand) {
		return rounds.get(rand).pluginRequest;
	}

	/** The scanning phone's answer, as handed to the plugin side. */
	public String answer(String rand) {
		return rounds.get(rand).answer;
	}

	/** Reply to a request, or null when the other phone did not come in time. */
	String handle(String body) throws Exception {
		Document d = StandInServer.parse(body);
		Element root = d.getDocumentElement();
		if (StandInServer.hasCmd(d, "CONNECT")) {
			String rand = srv.newRand();
			srv.writeQr(rand, qrText(rand));
			rounds.put(rand, new Round());
			lastRand = rand;
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SRVTOPC><VER>" + StandInServer.VERSION + "</VER><RAND>" + rand
					+ "</RAND><CMDS><CMD VALUE=\"CONNECT\"><IMG>" + StandInServer.esc(srv.base() + "/qr?rand=" + rand)
					+ "</IMG></CMD></CMDS></SRVTOPC>";
		}
		String rand = StandInServer.text(root, "RAND");
		Round r = rand == null ? null : rounds.get(rand);
		if (r == null)
			return StandInServer.srvtocp(rand, srv.urlsign(srv.base(), "P", ""), StandInServer.resp("1", "", ""));
		synchronized (r) {
			Element init = StandInServer.cmd(d, "INIT");
			if (init != null && !StandInServer.hasChildElements(init)) {
				// plugin side: wait for the scanning phone
				r.pluginInit = body;
				r.notifyAll();
				if (!hold(r, () -> r.phoneInit))
					return null;
				return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SRVTOPC><VER>" + StandInServer.VERSION + "</VER><RAND>" + rand
						+ "</RAND><CMDS><CMD VALUE=\"INIT\"/></CMDS></SRVTOPC>";
			}
			if (init != null) {
				// scanning phone: its round's commands are what the plugin side asks for
				r.phoneInit = body;
				r.notifyAll();
				if (!hold(r, () -> r.commands))
					return null;
				return StandInServer.srvtocp(rand, r.urlsign, r.commands);
			}
			Element plugin = StandInServer.cmd(d, "PLUGIN");
			if (plugin != null) {
				String kpub = StandInServer.text(plugin, "KPUB").trim();
				String name = StandInServer.text(plugin, "NAME");
				Element read = StandInServer.cmd(d, "READ");
				String file = read == null ? "" : read.getTextContent().replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
				r.pluginRequest = body;
				r.urlsign = srv.urlsign(srv.base(), "P", kpub);
				r.commands = "<CMD VALUE=\"PLUGIN\"><NAME>" + StandInServer.esc(name == null ? "" : name) + "</NAME><KPUB>"
						+ StandInServer.esc(kpub) + "</KPUB><URL>" + StandInServer.esc(pageUrl(file)) + "</URL></CMD>"
						+ "<CMD VALUE=\"READ\">" + file + "</CMD>";
				r.notifyAll();
				if (!hold(r, () -> r.answer))
					return null;
				return r.answer;
			}
			// scanning phone's final request: handed to the plugin side as the text of a READ, as
			// that side sent its own (core RequestHandler keeps the text of a READ command)
			r.answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SRVTOPC><VER>" + StandInServer.VERSION + "</VER><RAND>" + rand
					+ "</RAND><CMDS><CMD VALUE=\"READ\">" + StandInServer.esc(body) + "</CMD></CMDS></SRVTOPC>";
			r.notifyAll();
			return StandInServer.srvtocp(rand, r.urlsign, StandInServer.resp("0", "", ""));
		}
	}

	/** Waits (holding r's lock) until the other phone has set the value. */
	private boolean hold(Round r, Supplier<String> value) throws InterruptedException {
		long end = System.currentTimeMillis() + holdMs;
		while (value.get() == null) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			r.wait(left);
		}
		return true;
	}

	/** The page the entry is for: the last non-empty WAURL of the entry the plugin side sent. */
	private static String pageUrl(String file) {
		String url = "";
		try {
			NodeList params = StandInServer.parse(file).getElementsByTagName("PARAM");
			for (int i = 0; i < params.getLength(); i++) {
				Element p = (Element) params.item(i);
				if ("WAURL".equals(p.getAttribute("TYPE")) && !p.getTextContent().isEmpty())
					url = p.getTextContent();
			}
		} catch (Exception e) {
			// no page URL
		}
		return url;
	}

	private volatile long holdMs = HOLD_MS;

	/** How long a held request waits for the other phone from now on (HOLD_MS at start). */
	public void hold(long ms) {
		holdMs = ms;
	}
}
