package com.lanbetra.wmlpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

// Deploys the web app from src/main/webapp as its web.xml registers it, in embedded Jetty, and
// reaches the mailboxes of alice and bob on postfix and dovecot as bin/mailservers starts them.
public abstract class Deployment {
	/**
	 * Jetty binds here, and Mbox and smtpMail reach the mail servers at the same address.
	 */
	static final String HOST = "127.0.0.1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every server started and every session logged in is kept, so undeploy can end them all.
	 */
	private final List<Server> servers = new ArrayList<Server>();
	private final List<String> sessions = new ArrayList<String>();
	protected String url;
	protected String id;

	@Before
	public void deploy() throws Exception {
		// Both mailboxes start empty, so letter counts and the indexes into mailbox() begin at
		// zero in every test.
		empty("alice");
		empty("bob");
		url = start(null);
	}

	@After
	public void undeploy() throws Exception {
		// Each session is logged out through the a1=a4 card, which removes its letter files, so
		// this must run before the servers stop.
		for (String session : sessions)
			card("a1=a4&a2=" + session);
		for (Server server : servers)
			server.stop();
	}

	// starts the web app; a config given replaces the settings file that web.xml names
	protected String start(String config) throws Exception {
		// Port 0 lets the system pick a free port. The real one is read back from the connector
		// below.
		Server server = new Server(new InetSocketAddress(HOST, 0));
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// The web app loads classes from the test's classpath first, rather than from its own.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		servers.add(server);
		if (config != null)
			app.getServletHandler().getServlet("WmlPopServlet")
					.setInitParameter("config", config);
		return "http://" + HOST + ":"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/wmlpop";
	}

	// posts the fields, given as name and value, to the query's card
	protected String card(String query, String... fields) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "?" + query)
				.openConnection();
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		// Fields alternate name and value, so an odd count throws at fields[i + 1]. Only the
		// values are URL-encoded.
		for (int i = 0; i < fields.length; i += 2)
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "ISO-8859-1"));
		// setDoOutput makes this a POST, even when the body is empty.
		c.getOutputStream().write(body.toString().getBytes("ISO-8859-1"));
		InputStream in = c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// ISO-8859-1 maps each byte read to one char, so nothing is lost in the returned string.
		for (int b; (b = in.read()) >= 0;)
			buf.write(b);
		return buf.toString("ISO-8859-1");
	}

	// logs in as the user, posting the id 42 as the login card would, and returns the main card;
	// id is the session's id that the card links with
	protected String login(String user) throws IOException {
		String card = card("a1=a5", "usr", user, "pwd", user + "pass", "a2", "42");
		// The session id comes from the first a2 link in the card, not from the posted 42.
		Matcher link = Pattern.compile("a2=(\\d+)").matcher(card);
		assertTrue(card, link.find());
		// The id is recorded so undeploy logs this session out.
		sessions.add(id = link.group(1));
		return card;
	}

	// reads the newest letter and opens it
	protected String openNewest() throws IOException {
		card("a1=a11&a2=" + id);
		return card("a1=a19&a2=" + id, "a16", "a21");
	}

	// sends a letter with smtpMail and waits until it arrives
	protected static void send(String from, String to, String subject,
			String text) throws InterruptedException {
		// The count is taken before sending, so await waits for exactly one more letter.
		int before = count(to);
		smtpMail s = new smtpMail();
		assertEquals(smtpMail.OK, s.open(HOST, 25));
		s.setDomain("localhost");
		s.setFrom(from + "@localhost");
		s.setTo(to + "@localhost");
		s.addHeader("Subject", subject);
		s.addData(text);
		assertEquals(smtpMail.OK, s.transmit());
		s.close();
		await(to, before + 1);
	}

	protected static void await(String user, int count)
			throws InterruptedException {
		// The loop makes 300 tries 100 ms apart, about 30 seconds, before the test fails.
		for (int i = 0; i < 300; i++) {
			if (count(user) >= count)
				return;
			Thread.sleep(100);
		}
		fail(user + " did not get " + count + " letters");
	}

	// the user's letters as Mbox reads them, the oldest first
	protected static Letter[] mailbox(String user) {
		Mbox mbox = open(user);
		// A negative size gives an empty array. Letters are numbered from 1, so index i holds
		// letter i + 1.
		Letter[] letters = new Letter[Math.max(mbox.size(), 0)];
		for (int i = 0; i < letters.length; i++)
			letters[i] = mbox.getLetter(i + 1);
		mbox.close();
		return letters;
	}

	private static int count(String user) {
		Mbox mbox = open(user);
		int count = mbox.size();
		mbox.close();
		return count;
	}

	private static void empty(String user) {
		Mbox mbox = open(user);
		for (int i = mbox.size(); i > 0; i--)
			mbox.delete(i);
		mbox.close();
	}

	private static Mbox open(String user) {
		Mbox mbox = new Mbox();
		mbox.setHost(HOST);
		mbox.setUser(user);
		mbox.setPass(user + "pass");
		mbox.setDir("target");
		// Each account's password is its user name followed by "pass".
		assertTrue("POP3 login of " + user, mbox.open());
		return mbox;
	}
}
