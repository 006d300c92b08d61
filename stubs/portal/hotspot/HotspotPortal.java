package hotspot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the hotspot's web portal (hotspot.internet-for-guests.com), which these machines
 * can't reach: an HTTPS server on 127.0.0.1:443 that logs the accounts of accounts.properties in
 * and out on /logon/cgi/index.cgi. Its certificate is portal.jks; the file hosts points the
 * portal's host name here.
 */
public class HotspotPortal {

	private static final String DIR = "stubs/portal/";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final HttpsServer server;
	private final Properties accounts = new Properties();
	private final Set<String> issuedIds = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private volatile String loggedInUser;

	public HotspotPortal() throws Exception {
		try (InputStream in = new FileInputStream(DIR + "accounts.properties")) {
			accounts.load(in);
		}
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(DIR + "portal.jks")) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/logon/cgi/index.cgi", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getLoggedInUser() {
		return loggedInUser;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String page;
		if ("logoff=1".equals(query)) {
			String user = loggedInUser;
			loggedInUser = null;
			page = status(user == null ? "" : user + " is logged out.");
		} else if (!"mobile=1".equals(query)) {
			page = null;
		} else if ("POST".equals(exchange.getRequestMethod())) {
			page = status(logon(parseForm(exchange.getRequestBody())));
		} else if (loggedInUser != null) {
			page = status(loggedInUser + " is logged in.");
		} else {
			String taId = token() + " " + token();
			issuedIds.add(taId);
			page = "<html><body><form method=\"post\" action=\"index.cgi?mobile=1\">\n"
					+ "<input type=\"hidden\" name=\"ta_id\" value=\"" + taId + "\">\n"
					+ "<input id=\"uid\" name=\"uid\"> <input id=\"pwd\" name=\"pwd\" type=\"password\">\n"
					+ "<button class=\"ewc_m_button\" name=\"voucher_btn\">Voucher</button>\n"
					+ "<button class=\"ewc_m_button\" name=\"voucher_logon_btn\" value=\"Anmeldung\">Anmeldung</button>\n"
					+ "</form></body></html>";
		}
		byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String logon(Map<String, String> form) {
		if (!issuedIds.remove(form.getOrDefault("ta_id", "")))
			return "Your session has expired. Please try again.";
		String user = form.getOrDefault("uid", "");
		if (!form.containsKey("voucher_logon_btn") || !form.getOrDefault("pwd", "").equals(accounts.getProperty(user)))
			return "Login failed: wrong username or password.";
		loggedInUser = user;
		return "You are logged in as " + user + ".";
	}

	private static String status(String text) {
		return "<html><body><div id=\"status\">\n\t<div class=\"message\">" + text + "</div>\n</div></body></html>";
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2)
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.ISO_8859_1),
						URLDecoder.decode(nameValue[1], StandardCharsets.ISO_8859_1));
		}
		return form;
	}
}
