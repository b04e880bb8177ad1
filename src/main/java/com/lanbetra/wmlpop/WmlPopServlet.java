/*
 * Runs a mail client for WAP phones: each request names an action in the "a1" query value, and
 * doPost sends it to a method that writes one WML deck to the response. A login opens an Mbox
 * against the configured mail host and stores a per-session Hashtable in the static sess table,
 * keyed by a random id that every later link carries back. That table holds the mailbox, the user,
 * the current and last letter numbers, the letter being viewed and the last-activity time, and it
 * is locked while it is read or changed. Letters are escaped, split into pages of at most
 * MAX_LENGTH characters and repaired at tag boundaries, and mail is sent through smtpMail and the
 * configured relay. Sessions idle longer than LIMIT are closed and their work directories emptied.
 */
package com.lanbetra.wmlpop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class WmlPopServlet extends HttpServlet {
	private static final String VERSION = "ver. 2.3";
	private static final String CPR = "(c) Examplesoft 2000-2005 ";
	/**
	 * Keys into cfg; readConfigFile upper-cases the key part of each config line, so keys in the
	 * file match whatever their case.
	 */
	private static final String MAILHOST = "MAILHOST";
	private static final String RELAY = "RELAY";
	private static final String PORT = "PORT";
	private static final String PORT1 = "PORT1";
	private static final String DOMAIN = "DOMAIN";
	private static final String DIR = "DIR";
	private static final String EDITED = "EDT";
	private static final String ENCODING = "ENCODING";
	private static final String CONFIG_FILE = "config";
	/**
	 * Defaults that readConfigFile stores when a key is missing or its value fails validation.
	 */
	private static final String DEFDOMAIN = "localhost";
	private static final String DEFPORT = "110";
	private static final String DEFPORT1 = "25";
	private static final String DEFENCODING = "ISO-8859-1";
	/**
	 * Short codes used as query names, postfield names, select option values and session-table
	 * keys; ACTION and ID are read from the raw query string, the others through getParameter.
	 */
	private static final String ACTION = "a1";
	private static final String ID = "a2";
	private static final String LOGIN = "a3";
	private static final String LOGOUT = "a4";
	private static final String INIT = "a5";
	private static final String MBOX = "a6";
	private static final String TIME = "a7";
	private static final String REFRESH = "a8";
	/**
	 * Carries a fresh getId value on each link so that no two URLs are the same; no method here
	 * reads it back.
	 */
	private static final String FICT = "a9";
	private static final String NEW = "a10";
	private static final String READ = "a11";
	private static final String TO = "a12";
	private static final String SUBJECT = "a13";
	private static final String MSG = "a14";
	private static final String SEND = "a15";
	private static final String TODO = "a16";
	private static final String CURRENT = "a17";
	private static final String LAST = "a18";
	private static final String LETTER = "a19";
	private static final String LETTER1 = "a20";
	private static final String READLETTER = "a21";
	private static final String NEXTLETTER = "a22";
	private static final String PREVLETTER = "a23";
	private static final String DELETELETTER = "a24";
	private static final String PARTNUMBER = "a25";
	private static final String PARTPOS = "a26";
	private static final String REPLYLETTER = "a27";
	private static final String FORWARDLETTER = "a28";
	private static final String MAINPAGE = "a29";
	private static final String NEXTPAGE = "a30";
	private static final String CC = "a31";

	/**
	 * USER also keys the user name in the session table, which sendMail uses to build the sender
	 * address.
	 */
	private static final String USER = "usr";
	private static final String PASSWORD = "pwd";

	/**
	 * Both values are replaced in init by the system line and file separators; prepareString
	 * splits text on NEWLINE.
	 */
	private static String NEWLINE = "\n";
	private static String separator = "/";

	/**
	 * Character budget for one letter page in displayLetter, letter header included.
	 */
	private static final int MAX_LENGTH = 940;
	/**
	 * Number of six-digit random groups that getId appends to the time.
	 */
	private static final int HOW_LONG = 6;
	private static Object SessionIdLock = new Object();
	/**
	 * Idle limit of 30 minutes in milliseconds, checked against each session's TIME by
	 * clearSessions.
	 */
	private static final long LIMIT = 30 * 60 * 1000;
	/**
	 * Used by lookupFile to resolve relative paths against the web application root.
	 */
	private ServletContext context;

	// configuration settings
	private static Hashtable cfg;

	// active sessions, keyed by session id
	private static Hashtable sess;

	/**
	 * Both tables are static, so a new init replaces all sessions and settings. Without the config
	 * parameter cfg stays empty, and checkConfiguration then makes every request show the error
	 * card. The work directory is emptied only after the config has been read, because DIR comes
	 * from that file.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		NEWLINE = System.getProperty("line.separator");
		separator = System.getProperty("file.separator");

		context = config.getServletContext();
		cfg = new Hashtable();
		sess = new Hashtable();

		String fileName = getInitParameter(CONFIG_FILE);
		if (fileName != null)
			readConfigFile(fileName, cfg);

		String dir;
		if ((dir = (String) cfg.get(DIR)) != null)
			clearDirectory(dir);

		System.out.println("WmlPopServlet " + CPR + VERSION);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	/**
	 * Answers every request with a WML deck. LOGIN and INIT need no session; every other action
	 * needs a live session found by the id in the query.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		int i;
		// The request URL without its query becomes the target of every link and form on the
		// generated cards.
		String baseUrl = HttpUtils.getRequestURL(req).toString();
		if ((i = baseUrl.indexOf("?")) > 0)
			baseUrl = baseUrl.substring(0, i);

		String query = req.getQueryString();

		res.setContentType("text/vnd.wap.wml");
		PrintWriter out = res.getWriter();
		out.println("<?xml version=\"1.0\"?>");
		out
				.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");

		String error;
		// Settings are checked on each request, so a missing DIR or MAILHOST yields only the error
		// card.
		if ((error = checkConfiguration(cfg)).length() != 0) {
			out.println("<wml>");
			out.println("<card id=\"error\" title=\"" + "WmlPop" + "\">");
			out.println("<p>" + error + "</p>");
			out.println("<p>" + CPR + VERSION + "</p>");
			out.println("</card>");
			out.println("</wml>");
			out.flush();
			out.close();
			return;
		}

		String action;
		// A request without an action, such as the first visit, gets the login card.
		if ((action = getFromQuery(query, ACTION + "=")).length() == 0)
			action = LOGIN;

		if (action.equals(LOGIN)) {
			loginCard(baseUrl, null, out);
		} else if (action.equals(INIT)) {
			initCard(baseUrl, out, req);
		} else {
			// The id is read from the raw query string, not from the post body, and is not
			// URL-decoded.
			String id = getFromQuery(query, ID + "=");
			// Expired sessions are dropped before the lookup, so an id idle past LIMIT finds
			// nothing and gets the login card.
			clearSessions();

			Hashtable h;
			if ((h = (Hashtable) sess.get(id)) == null) {
				loginCard(baseUrl, "Connection has been closed. "
						+ "Please,login again", out);
			} else if (action.equals(REFRESH)) {
				refreshCard(h, baseUrl, out);
			} else if (action.equals(NEW)) {
				newCard(h, baseUrl, out);
			} else if (action.equals(READ)) {
				readCard(h, baseUrl, out);
			} else if (action.equals(SEND)) {
				sendCard(h, baseUrl, out, req);
			} else if (action.equals(LETTER)) {
				todoCard(h, baseUrl, out, req);
			} else if (action.equals(LETTER1)) {
				todoCard1(h, baseUrl, out, req);
			} else if (action.equals(REPLYLETTER)) {
				sendReply(h, baseUrl, out, req);
			} else if (action.equals(FORWARDLETTER)) {
				sendForward(h, baseUrl, out, req);
			} else if (action.equals(LOGOUT)) {
				// The session lock keeps other requests for this id off the mailbox while it is
				// closed and its files are removed.
				synchronized (h) {
					Mbox mbox = (Mbox) h.get(MBOX);
					clearDirectory(mbox.getDir());
					mbox.close();
					sess.remove(id);
				}
				loginCard(baseUrl, null, out);
			} else {
				loginCard(baseUrl, null, out);
			}
		}
		out.flush();
		out.close();
	}

	/**
	 * Posts the WML variables sUser and sPassword to the INIT action; the WML browser fills in the
	 * $(...) references from the input fields on submit.
	 */
	private void loginCard(String baseUrl, String msg, PrintWriter out) {
		out.println("<wml>");
		out.println("<head>");
		// disable caching of the cards
		out
				.println("<meta http-equiv=\"Cache-Control\" content=\"max-age=0\" forua=\"true\"/>");
		out.println("</head>");

		out.println("<card id=\"Login\" title=\"Login\">");
		out.println("<do type=\"accept\" label=\"Login\">");
		out.println("<go href=\"" + baseUrl + "?" + ACTION + "=" + INIT + "&amp;"
				+ FICT + "=" + getId() + "\" method=\"post\">");
		out.println("<postfield name=\"" + USER + "\" value=\"$(sUser)\" />");
		out.println("<postfield name=\"" + PASSWORD
				+ "\" value=\"$(sPassword)\" />");
		// initCard does not read this postfield; it creates its own id.
		out.println("<postfield name=\"" + ID + "\" value=\"" + getId()
				+ "\" />");
		out.println("</go>");
		out.println("</do>");

		if (msg != null)
			out.println("<p>" + msg + "</p>");

		out.println("<p>User: " + "<input name=\"sUser\" type=\"text\" "
				+ "emptyok=\"false\"/></p>");
		out.println("<p>Password: " + "<input name=\"sPassword\" "
				+ "type=\"password\" value=\"\" emptyok=\"false\"/></p>");

		out.println("</card>");
		out.println("</wml>");
	}

	/**
	 * Opens the mailbox with the posted credentials and registers a new session under a fresh id.
	 * CURRENT and LAST both start at the message count, so the first letter shown is number count.
	 * Mbox.size() returning a negative value marks a read failure.
	 */
	private void initCard(String baseUrl, PrintWriter out,
			HttpServletRequest req) {
		String usr = req.getParameter(USER);
		String pwd = req.getParameter(PASSWORD);
		String id = getId();
		String workDir = (String) cfg.get(DIR);
		// The per-session directory DIR/id must resolve to a path strictly below DIR, or the login
		// fails before any mailbox is opened.
		if (!isInsideDirectory(workDir, workDir + separator + id)) {
			loginCard(baseUrl, "Could not connect. " + "Please, try again", out);
			return;
		}
		Mbox mbox = new Mbox();
		mbox.setUser(usr);
		mbox.setPass(pwd);
		mbox.setHost((String) cfg.get(MAILHOST));
		// parseInt cannot fail here, because readConfigFile removes an invalid PORT and stores a
		// default one.
		mbox.setPort(Integer.parseInt((String) cfg.get(PORT)));

		if (!mbox.open()) {
			loginCard(baseUrl, "Could not connect. " + "Please, try again", out);
		} else {
			mbox.setDir(lookupFile((String) cfg.get(DIR) + separator + id)
					.getPath());
			int count;

			// mkdir failures are ignored, so the session starts even if its directory could not be
			// made.
			try {
				lookupFile((String) cfg.get(DIR) + separator + id).mkdir();
			} catch (Exception e) {
			}

			Hashtable h = new Hashtable();
			h.put(ID, id);
			h.put(MBOX, mbox);
			h.put(USER, usr);
			count = mbox.size();
			h.put(CURRENT, new Integer(count));
			h.put(LAST, new Integer(count));
			h.put(TIME, new Long(System.currentTimeMillis()));
			// The session is registered before count is checked, so after a failed read it still
			// stays in sess until it expires.
			clearSessions();
			sess.put(id, h);

			if (count >= 0) {
				showMainCard(id, baseUrl, count, out);
			} else {
				loginCard(baseUrl,
						"Could not read mailbox. " + "Please, try again", out);
			}
		}
	}

	/**
	 * Closes and reopens the mailbox to get a fresh count and resets both CURRENT and LAST to it.
	 * For example, after one of 5 letters is deleted, both become 4. The stored LETTER is dropped.
	 * If open fails, count stays 0 and the login card is shown with an error.
	 */
	private void refreshCard(Hashtable h, String baseUrl, PrintWriter out) {
		String id = null;
		int count = 0;
		boolean status = false;

		synchronized (h) {
			// save time of the last session activity
			h.remove(TIME);
			h.put(TIME, new Long(System.currentTimeMillis()));
			Mbox mbox = (Mbox) h.get(MBOX);
			id = (String) h.get(ID);
			mbox.close();
			if (status = mbox.open())
				count = mbox.size();
			h.remove(CURRENT);
			h.put(CURRENT, new Integer(count));
			h.remove(LAST);
			h.put(LAST, new Integer(count));
			h.remove(LETTER);
		}

		if (status && count >= 0) {
			showMainCard(id, baseUrl, count, out);
		} else {
			loginCard(baseUrl, "Could not read mailbox. " + "Please, try again",
					out);
		}
	}

	/**
	 * Touches TIME and renders the compose form; the SEND action then receives the four fields
	 * through their postfields.
	 */
	private void newCard(Hashtable h, String baseUrl, PrintWriter out) {
		String id;
		synchronized (h) {
			id = (String) h.get(ID);
			h.remove(TIME);
			h.put(TIME, new Long(System.currentTimeMillis()));
		}
		out.println("<wml>");
		out.println("<card id=\"Send\" title=\"Send\">");
		out.println("<do type=\"accept\" label=\"Send\">");
		out.println("<go href=\"" + baseUrl + "?" + ACTION + "=" + SEND + "&amp;"
				+ ID + "=" + id + "&amp;" + FICT + "=" + getId()
				+ "\" method=\"post\">");
		out.println("<postfield name=\"" + TO + "\" value=\"$(sTo)\" />");
		out.println("<postfield name=\"" + CC + "\" value=\"$(sCc)\" />");
		out.println("<postfield name=\"" + SUBJECT
				+ "\" value=\"$(sSubject)\" />");
		out.println("<postfield name=\"" + MSG + "\" value=\"$(sMsg)\" />");
		out.println("</go>");
		out.println("</do>");
		out.println("<p>To: <input name=\"sTo\" type=\"text\" value=\"\" "
				+ "emptyok=\"false\"/></p>");
		out.println("<p>Cc: <input name=\"sCc\" type=\"text\" value=\"\" "
				+ "emptyok=\"true\"/></p>");
		out.println("<p>Subject: <input name=\"sSubject\" type=\"text\" "
				+ "value=\"\" emptyok=\"true\"/></p>");
		out.println("<p>Msg: <input name=\"sMsg\" type=\"text\" value=\"\" "
				+ "emptyok=\"true\"/></p>");
		out.println("</card>");
		out.println("</wml>");
	}

	/**
	 * The session values are copied under the lock and the letter is fetched outside it. Letters
	 * are numbered from 1 to LAST. "Next" lowers CURRENT and is offered while it is above 1;
	 * "Prev" raises it and is offered while it is below LAST. For example, with 5 letters the
	 * first view shows letter 5 with only Next; after Next, letter 4 offers both.
	 */
	private void readCard(Hashtable h, String baseUrl, PrintWriter out) {
		String id;
		Mbox mbox;
		Integer current;
		Integer last;

		synchronized (h) {
			h.remove(TIME);
			h.put(TIME, new Long(System.currentTimeMillis()));
			id = (String) h.get(ID);
			mbox = (Mbox) h.get(MBOX);
			current = (Integer) h.get(CURRENT);
			last = (Integer) h.get(LAST);
		}

		if (current == null || last == null || mbox == null) {
			loginCard(baseUrl, "Could not read mailbox. " + "Please, try again",
					out);
		} else {
			int l = last.intValue();
			int i = current.intValue();
			Letter lt = mbox.getLetter(i);
			out.println("<wml>");
			out.println("<card id=\"read1\" title=\"Letter\">");
			out.println("<do type=\"accept\" label=\"Actions\">");
			out.println("<go href=\"#read2\"/>");
			out.println("</do>");

			if (lt == null) {
				out.println("<p>Could not read letter</p>");
			} else {
				// The shown letter is stored so that Open, Delete, Reply and Forward all work on
				// this same letter.
				synchronized (h) {
					h.remove(LETTER);
					h.put(LETTER, lt);
				}
				out.println("<p><b>Date:</b>" + lt.getDate() + "</p>");
				out.println("<p><b>From:</b>" + prepareString(lt.getFrom())
						+ "</p>");
				out.println("<p><b>Subject:</b>" + prepareString(lt.getSubject())
						+ "</p>");
			}
			out.println("</card>");
			out.println("<card id=\"read2\" title=\"Letter actions\">");
			out.println("<do type=\"accept\" label=\"To do\">");
			out.println("<go href=\"" + baseUrl + "?" + ACTION + "=" + LETTER
					+ "&amp;" + ID + "=" + id + "&amp;" + FICT + "=" + getId()
					+ "\" method=\"post\">");
			out.println("<postfield name=\"" + TODO + "\" value=\"$(act)\" />");
			out.println("</go>");
			out.println("</do>");
			out.println("<p>To do:</p>");
			// ivalue="1" preselects the first option in the list, which is Open letter whenever
			// the letter could be read.
			out.println("<p><select name=\"act\" ivalue=\"1\">");

			if (lt != null)
				out.println("<option value=\"" + READLETTER + "\">"
						+ "Open letter</option>");

			if (i > 1)
				out.println("<option value=\"" + NEXTLETTER + "\">"
						+ "Next letter</option>");

			if (i != l)
				out.println("<option value=\"" + PREVLETTER + "\">"
						+ "Prev letter</option>");

			out.println("<option value=\"" + DELETELETTER + "\">"
					+ "Delete letter</option>");
			out
					.println("<option value=\"" + REFRESH + "\">"
							+ "Main page</option>");
			out.println("</select></p>");
			out.println("</card>");
			out.println("</wml>");
		}
	}

	/**
	 * Handles the choice posted from readCard's action card. Next and Prev only move CURRENT
	 * before the letter card is rebuilt. Delete removes the stored letter and then refreshes,
	 * which reopens the mailbox and recounts.
	 */
	private void todoCard(Hashtable h, String baseUrl, PrintWriter out,
			HttpServletRequest req) {
		String todo = req.getParameter(TODO);

		if (todo.equals(REFRESH)) {
			refreshCard(h, baseUrl, out);
		} else if (todo.equals(NEXTLETTER)) {
			synchronized (h) {
				Integer i = (Integer) h.get(CURRENT);
				if (i != null) {
					h.remove(CURRENT);
					h.put(CURRENT, new Integer(i.intValue() - 1));
				}
			}
			readCard(h, baseUrl, out);
		} else if (todo.equals(PREVLETTER)) {
			synchronized (h) {
				Integer i = (Integer) h.get(CURRENT);
				if (i != null) {
					h.remove(CURRENT);
					h.put(CURRENT, new Integer(i.intValue() + 1));
				}
			}
			readCard(h, baseUrl, out);
		} else if (todo.equals(DELETELETTER)) {
			synchronized (h) {
				Mbox mbox = (Mbox) h.get(MBOX);
				Letter lt = (Letter) h.get(LETTER);
				if (lt != null)
					mbox.delete(lt);
				h.remove(LETTER);
			}
			refreshCard(h, baseUrl, out);
		} else if (todo.equals(READLETTER)) {
			displayLetter(h, baseUrl, 0, out);
		} else {
			refreshCard(h, baseUrl, out);
		}
	}

	/**
	 * Handles the choice posted from displayLetter's action card. PARTPOS holds the text offset
	 * where the next page starts; without it paging restarts at 0.
	 */
	private void todoCard1(Hashtable h, String baseUrl, PrintWriter out,
			HttpServletRequest req) {
		String todo = req.getParameter(TODO);
		String part = req.getParameter(PARTPOS);

		if (todo.equals(NEXTPAGE)) {
			if (part == null) {
				displayLetter(h, baseUrl, 0, out);
			} else {
				displayLetter(h, baseUrl, Integer.parseInt(part), out);
			}
		} else if (todo.equals(MAINPAGE)) {
			readCard(h, baseUrl, out);
		} else if (todo.equals(REPLYLETTER)) {
			replyCard(h, baseUrl, out);
		} else if (todo.equals(FORWARDLETTER)) {
			forwardCard(h, baseUrl, out);
		} else if (todo.equals(DELETELETTER)) {
			synchronized (h) {
				Mbox mbox = (Mbox) h.get(MBOX);
				Letter lt = (Letter) h.get(LETTER);
				if (lt != null)
					mbox.delete(lt);
				h.remove(LETTER);
			}
			refreshCard(h, baseUrl, out);
		} else {
			refreshCard(h, baseUrl, out);
		}
	}

	/**
	 * Needs the letter stored by readCard and falls back to readCard without it. It pre-fills To
	 * with the escaped sender and Subject with "Re:" and the subject.
	 */
	private void replyCard(Hashtable h, String baseUrl, PrintWriter out) {
		String id;
		Letter lt;
		synchronized (h) {
			lt = (Letter) h.get(LETTER);
			id = (String) h.get(ID);
		}
		if (lt == null) {
			readCard(h, baseUrl, out);
			return;
		}
		out.println("<wml>");
		out.println("<card id=\"replycard\" title=\"reply\">");
		out.println("<do type=\"accept\" label=\"Send\">");
		out.println("<go href=\"" + baseUrl + "?" + ACTION + "="
				+ REPLYLETTER + "&amp;" + ID + "=" + id + "&amp;" + FICT + "="
				+ getId() + "\" method=\"post\">");
		out.println("<postfield name=\"" + TO + "\" value=\"$(sTo)\" />");
		out.println("<postfield name=\"" + CC + "\" value=\"$(sCc)\" />");
		out.println("<postfield name=\"" + SUBJECT
				+ "\" value=\"$(sSubject)\" />");
		out.println("<postfield name=\"" + MSG + "\" value=\"$(sMsg)\" />");
		out.println("</go>");
		out.println("</do>");
		out.println("<p>To: <input name=\"sTo\" type=\"text\" value=\""
				+ prepareString(lt.getFrom()) + "\" emptyok=\"false\"/></p>");
		out.println("<p>Cc: <input name=\"sCc\" type=\"text\" value=\""
				+ "\" emptyok=\"true\"/></p>");
		out.println("<p>Subject: <input name=\"sSubject\" type=\"text\" "
				+ "value=\""
				+ prepareString("Re:" + lt.getSubject())
				+ "\" emptyok=\"false\"/></p>");
		out.println("<p>Msg: <input name=\"sMsg\" type=\"text\" value=\"\" "
				+ "emptyok=\"true\"/></p>");
		out.println("</card>");
		out.println("</wml>");
	}

	/**
	 * Like replyCard, but Subject keeps the original text, To is pre-filled with the letter's
	 * sender, and the message field may not be empty.
	 */
	private void forwardCard(Hashtable h, String baseUrl, PrintWriter out) {
		String id;
		Letter lt;
		synchronized (h) {
			lt = (Letter) h.get(LETTER);
			id = (String) h.get(ID);
		}
		if (lt == null) {
			readCard(h, baseUrl, out);
			return;
		}
		out.println("<wml>");
		out.println("<card id=\"forwardcard\" title=\"forward\">");
		out.println("<do type=\"accept\" label=\"Send\">");
		out.println("<go href=\"" + baseUrl + "?" + ACTION + "="
				+ FORWARDLETTER + "&amp;" + ID + "=" + id + "&amp;" + FICT
				+ "=" + getId() + "\" method=\"post\">");
		out.println("<postfield name=\"" + TO + "\" value=\"$(sTo)\"/>");
		out.println("<postfield name=\"" + CC + "\" value=\"$(sCc)\"/>");
		out.println("<postfield name=\"" + SUBJECT
				+ "\" value=\"$(sSubject)\"/>");
		out.println("<postfield name=\"" + MSG + "\" value=\"$(sMsg)\"/>");
		out.println("</go>");
		out.println("</do>");
		out.println("<p>To: <input name=\"sTo\" type=\"text\" value=\""
				+ prepareString(lt.getFrom()) + "\" emptyok=\"false\"/></p>");
		out.println("<p>Cc: <input name=\"sCc\" type=\"text\" value=\""
				+ "\" emptyok=\"true\"/></p>");
		out.println("<p>Subject: <input name=\"sSubject\" type=\"text\" "
				+ "value=\"" + prepareString(lt.getSubject())
				+ "\" emptyok=\"false\"/></p>");
		out.println("<p>Msg: <input name=\"sMsg\" type=\"text\" value=\"\" "
				+ "emptyok=\"false\"/></p>");
		out.println("</card>");
		out.println("</wml>");
	}

	private void displayLetter(Hashtable h, String baseUrl, int skip,
			PrintWriter out) {
		String id;
		boolean morePages = false;
		int nextSkip = 0;
		String act;
		Letter lt;
		synchronized (h) {
			lt = (Letter) h.get(LETTER);
			id = (String) h.get(ID);
		}
		if (lt == null) {
			refreshCard(h, baseUrl, out);
			return;
		}

		out.println("<wml>");
		out.println("<card id=\"firstletter\" title=\"Letter\">");
		out.println("<do type=\"accept\" label=\"To do\">");
		out.println("<go href=\"#secondletter\"/>");
		out.println("</do>");

		String strAll = lt.getDate() + NEWLINE;
		String lt0 = "<p><b>Date:</b>" + lt.getDate() + "</p>\n";
		lt0 = lt0 + "<p><b>From:</b>" + prepareString(lt.getFrom()) + "</p>\n";
		lt0 = lt0 + "<p><b>Subject:</b>" + prepareString(lt.getSubject())
				+ "</p>\n";
		lt0 = lt0 + "<p>&nbsp;</p>\n";
		Vector v = lt.getParts();

		if (v == null) {
			out.println("<p>" + lt0 + "</p>");
			out.println("<p>Letter is empty</p>");
		} else if (v.size() == 0) {
			out.println("<p>" + lt0 + "</p>");
			out.println("<p>Letter is empty</p>");
		} else {
			strAll = getLetter(lt, v);
			strAll = strAll.substring(skip);
			// Example: with a 140-character header and 2000 characters left, cut is 800. If
			// "&amp;" starts at 797, its ';' at 801 lies past the cut, so cut moves back to 797
			// and the entity stays whole. If an odd number of '$' ends right before the cut, it
			// moves back one more so a "$$" pair stays together.
			if ((lt0.length() + strAll.length()) > MAX_LENGTH) {
				morePages = true;
				int cut = MAX_LENGTH - lt0.length();
				int amp = strAll.lastIndexOf('&', cut - 1);
				if (amp >= 0 && strAll.indexOf(';', amp) >= cut)
					cut = amp;
				int dollar = cut;
				while (dollar > 0 && strAll.charAt(dollar - 1) == '$')
					dollar--;
				cut -= (cut - dollar) % 2;
				// nextSkip is the offset into the full letter text, so the next request starts
				// exactly where this page ended.
				nextSkip = skip + cut;
				String lt1 = getPart(strAll, cut);
				if (!lt1.startsWith("<p>"))
					lt1 = "<p>" + lt1 + "</p>";
				lt0 = lt0 + lt1;
			} else {
				// Padding with a space and cutting at the original length sends the whole text
				// through getPart's tag repair with a one-character tail.
				String lt1 = getPart(strAll + " ", strAll.length());
				lt0 = lt0 + lt1;
			}

			out.println(lt0);
		}

		out.println("</card>");
		out.println("<card id=\"secondletter\" title=\"Letter to do\">");
		out.println("<do type=\"accept\" label=\"To do\">");
		out.println("<go href=\"" + baseUrl + "?" + ACTION + "=" + LETTER1 + "&amp;"
				+ ID + "=" + id + "&amp;" + FICT + "=" + getId()
				+ "\" method=\"post\">");
		out.println("<postfield name=\"" + TODO + "\" value=\"$(act1)\" />");
		// With more pages, ivalue "1" preselects Next page. Without them, option 4 is Back,
		// because the list is then Reply, Forward, Delete, Back.
		if (morePages) {
			out.println("<postfield name=\"" + PARTPOS + "\" value=\"" + nextSkip
					+ "\" />");
			act = "1";
		} else {
			act = "4";
		}
		out.println("</go>");
		out.println("</do>");
		out.println("<p>To do:</p>");
		out.println("<p><select name=\"act1\" ivalue=\"" + act + "\">");
		if (morePages)
			out.println("<option value=\"" + NEXTPAGE + "\">" + "Next page"
					+ "</option>");
		out.println("<option value=\"" + REPLYLETTER + "\">" + "Reply"
				+ "</option>");
		out.println("<option value=\"" + FORWARDLETTER + "\">" + "Forward"
				+ "</option>");
		out.println("<option value=\"" + DELETELETTER + "\">" + "Delete"
				+ "</option>");
		out.println("<option value=\"" + MAINPAGE + "\">" + "Back" + "</option>");
		out.println("</select></p>");

		out.println("</card>");
		out.println("</wml>");
	}

	/**
	 * Repairs markup at a page boundary: s[0,part) is the page and s[part..] is the rest. A
	 * leading tag fragment left over from the previous cut is rebuilt ("r/>" becomes "<br/>", "p>"
	 * becomes "<p>"), and a leading close fragment such as "/p>" is dropped. A page ending inside
	 * an opening tag takes characters from the rest up to '>'. Unclosed b, i and p tags are then
	 * closed, and an orphan </p> gets a leading <p>.
	 */
	private String getPart(String s, int part) {
		String strTemp = s.substring(0, part);
		String strAdd = s.substring(part);
		if (strTemp.startsWith("/>"))
			strTemp = "<br" + strTemp;
		if (strTemp.startsWith("r/>"))
			strTemp = "<b" + strTemp;
		if (strTemp.startsWith("br/>"))
			strTemp = "<" + strTemp;
		if (strTemp.startsWith("p>"))
			strTemp = "<" + strTemp;
		if (strTemp.startsWith("i>"))
			strTemp = "<" + strTemp;
		if (strTemp.startsWith("b>"))
			strTemp = "<" + strTemp;
		if (strTemp.startsWith("/p>")) {
			if (strTemp.length() == 3)
				strTemp = "";
			else
				strTemp = strTemp.substring(3);
		}
		if (strTemp.startsWith("/i>")) {
			if (strTemp.length() == 3)
				strTemp = "";
			else
				strTemp = strTemp.substring(3);
		}

		if (strTemp.startsWith("/b>")) {
			if (strTemp.length() == 3)
				strTemp = "";
			else
				strTemp = strTemp.substring(3);
		}

		// Example: a page ending in "<b" with the rest "r/>text" gets "r/>" appended and ends with
		// "<br/>". The appended characters are not counted in nextSkip, so the next page starts
		// with "r/>" and the rules above rebuild the same tag there.
		if (strTemp.endsWith("<br/") || strTemp.endsWith("<br")
				|| strTemp.endsWith("<b") || strTemp.endsWith("<p")
				|| strTemp.endsWith("<i") || strTemp.endsWith("<")) {
			for (int i = 0; i < strAdd.length(); i++) {
				String ch = strAdd.substring(i, i + 1);
				strTemp += ch;
				if (ch.equals(">"))
					break;
			}
		}

		int i = 0;
		// lastIndexOf returns -1 when a tag is absent, so "<b>" with no later "</b>" gets a
		// closing tag.
		if ((i = strTemp.lastIndexOf("<b>")) >= 0 && i > strTemp.lastIndexOf("</b>"))
			strTemp += "</b>";

		if ((i = strTemp.lastIndexOf("<i>")) >= 0 && i > strTemp.lastIndexOf("</i>"))
			strTemp += "</i>";

		// A page starting with '>' began right after a cut tag. For example, ">text</b>" has no
		// "<b>" but has "</b>" at a higher index, so "<b" is prepended and the page becomes
		// "<b>text</b>".
		if (strTemp.startsWith(">")) {
			i = strTemp.indexOf("<b>");
			if (strTemp.indexOf("</b>") > i)
				strTemp = "<b" + strTemp;
			i = strTemp.indexOf("<i>");
			if (strTemp.indexOf("</i>") > i)
				strTemp = "<i" + strTemp;
			i = strTemp.indexOf("<p>");
			if (strTemp.indexOf("</p>") > i)
				strTemp = "<p" + strTemp;
		}

		if ((i = strTemp.lastIndexOf("<p>")) >= 0 && (i > strTemp.lastIndexOf("</p>")))
			strTemp += "</p>";

		// The first clause always assigns i, so in the else branch a negative i means the page has
		// no "<p>" but does have "</p>".
		if (((i = strTemp.indexOf("<p>")) >= 0)
				&& (strTemp.indexOf("</p>") >= 0) && (i > strTemp.indexOf("</p>")))
			strTemp = "<p>" + strTemp;
		else if ((strTemp.indexOf("</p>")) >= 0 && i < 0)
			strTemp = "<p>" + strTemp;

		if (strTemp.startsWith(">"))
			strTemp = strTemp.substring(1);

		return strTemp;
	}

	/**
	 * Builds the letter text as escaped paragraphs, one per part: attachments show only their file
	 * name, and other parts show the text that lt.getPart returns for the same index.
	 */
	private String getLetter(Letter lt, Vector v) {
		StringBuffer buf = new StringBuffer("");
		for (int i = 0; i < v.size(); i++) {
			MessagePart mp = (MessagePart) v.elementAt(i);
			// type 1 marks an attachment
			if (mp.getType() == 1) {
				buf.append("<p><b>attachment:</b><i>"
						+ prepareString(mp.getFileName()) + "</i></p>\n");
			} else {
				buf.append("<p>" + prepareString(lt.getPart(i)) + "</p>\n");
			}
		}
		return buf.toString();
	}

	/**
	 * After sending, the user goes back to the letter card.
	 */
	private void sendForward(Hashtable h, String baseUrl, PrintWriter out,
			HttpServletRequest req) {
		sendMail(h, baseUrl, out, true, req);
		readCard(h, baseUrl, out);
	}

	private void sendReply(Hashtable h, String baseUrl, PrintWriter out,
			HttpServletRequest req) {
		sendMail(h, baseUrl, out, false, req);
		readCard(h, baseUrl, out);
	}

	/**
	 * sendMail reports no outcome, so the main card that follows looks the same whether or not the
	 * relay took the letter.
	 */
	private void sendCard(Hashtable h, String baseUrl, PrintWriter out,
			HttpServletRequest req) {
		sendMail(h, baseUrl, out, false, req);
		refreshCard(h, baseUrl, out);
	}

	/**
	 * Field values are turned back into bytes with the request encoding and decoded with the
	 * configured ENCODING; with both at ISO-8859-1 the text is unchanged. The sender is the
	 * session user at the configured DOMAIN. The mail is built only when smtpMail.open returns 1.
	 */
	private void sendMail(Hashtable h, String baseUrl, PrintWriter out,
			boolean forward, HttpServletRequest req) {
		// request encoding may be null, decodeString handles it
		String encoding = req.getCharacterEncoding();
		String initialEnc = (String) cfg.get(ENCODING);
		String to = decodeString(req.getParameter(TO), encoding, initialEnc);
		String cc = decodeString(req.getParameter(CC), encoding, initialEnc);
		String subject = decodeString(req.getParameter(SUBJECT), encoding,
				initialEnc);
		String msg = decodeString(req.getParameter(MSG), encoding, initialEnc);
		int port = Integer.parseInt((String) cfg.get(PORT1));
		Letter lt = null;
		String from;

		synchronized (h) {
			h.remove(TIME);
			h.put(TIME, new Long(System.currentTimeMillis()));
			// The user and forwarded letter are read under the session lock, and the SMTP exchange
			// then runs outside it.
			from = h.get(USER) + "@" + cfg.get(DOMAIN);
			if (forward)
				lt = (Letter) h.get(LETTER);
		}

		smtpMail s = new smtpMail();
		if (s.open((String) cfg.get(RELAY), port) == 1) {
			s.setDomain((String) cfg.get(DOMAIN));
			s.setFrom(from);
			s.setTo(to);
			if (cc.length() > 0)
				s.addHeader("Cc", cc);
			s.addHeader("Subject", subject);
			String txtLetters = "Transferred with a trial version of WmlPop "
					+ CPR + VERSION + NEWLINE + msg;
			s.addData(txtLetters);
			// A forward adds a quoted block with the original date, sender, subject and text
			// parts, unescaped, because the mail is plain text, not WML.
			if (forward && lt != null) {
				String quote = "-------------------------------------\n"
						+ "Date:" + lt.getDate() + NEWLINE;
				String ss;
				if ((ss = lt.getFrom()) != null)
					quote += "From:" + ss + NEWLINE;
				if ((ss = lt.getSubject()) != null)
					quote += "Subject:" + ss + NEWLINE;
				quote += NEWLINE;
				Vector v = lt.getParts();
				if (v != null) {
					for (int i = 0; i < v.size(); i++) {
						MessagePart mp = (MessagePart) v.elementAt(i);
						// type 0 marks a text part
						if (mp.getType() == 0) {
							quote += lt.getPart(i) + NEWLINE;
						}
					}
				}
				s.addData(quote);
			}
			s.transmit();
			s.close();
		}
	}

	/**
	 * One random FICT value serves all links on this card. Read is offered only when there are
	 * letters, and New letter only when a relay is set; PORT1 is always defaulted once the config
	 * file has been read.
	 */
	private void showMainCard(String id, String baseUrl, int count,
			PrintWriter out) {
		String fict = getId();
		out.println("<wml>");
		out.println("<card id=\"Init\" title=\"Init\">");
		out.println("<do type=\"accept\" label=\"Refresh\">");
		out.println("<go href=\"" + baseUrl + "?" + ACTION + "=" + REFRESH
				+ "&amp;" + ID + "=" + id + "&amp;" + FICT + "=" + fict + "\">");
		out.println("</go>");
		out.println("</do>");
		out.println("<p>Messages: " + count + "</p>");
		if (count > 0)
			out.println("<p><a href=\"" + baseUrl + "?" + ACTION + "=" + READ + "&amp;"
					+ ID + "=" + id + "&amp;" + FICT + "=" + fict + "\">Read"
					+ "</a></p>");

		if (cfg.get(RELAY) != null && cfg.get(PORT1) != null)
			out.println("<p><a href=\"" + baseUrl + "?" + ACTION + "=" + NEW
					+ "&amp;" + ID + "=" + id + "&amp;" + FICT + "=" + fict + "\">"
					+ "New letter" + "</a></p>");

		out.println("<p><a href=\"" + baseUrl + "?" + ACTION + "=" + LOGOUT + "&amp;"
				+ ID + "=" + id + "&amp;" + FICT + "=" + fict + "\">" + "Logout"
				+ "</a></p>");
		out.println("</card>");
		out.println("</wml>");
	}

	private void dummy(PrintWriter out) {
		out.println("<wml>");
		out.println("<card id=\"dummy\" title=\"Not supported\">");
		out.println("<p>Not supported in the free version</p>");
		out.println("<p>info@vendor.example</p>");
		out.println("</card>");
		out.println("</wml>");
	}

	public String getServletInfo() {
		return "A WmlPopServlet servlet (c) Examplesoft  mailto: info@vendor.example";
	}

	/**
	 * A session whose last activity is more than LIMIT old is closed and its files are removed;
	 * for example, 31 idle minutes gives 1,860,000 ms, which is over 1,800,000. The null check
	 * covers a session that another request removed after the keys were listed.
	 */
	private void clearSessions() {
		Enumeration en = sess.keys();
		while (en.hasMoreElements()) {
			String id = (String) en.nextElement();
			Hashtable h = (Hashtable) sess.get(id);
			if (h == null)
				continue;
			synchronized (h) {
				Long t = (Long) h.get(TIME);
				long l = System.currentTimeMillis();
				if ((l - t.longValue()) > LIMIT) {
					Mbox mbox = (Mbox) h.get(MBOX);
					clearDirectory(mbox.getDir());
					mbox.close();
					sess.remove(id);
				}
			}
		}
	}

	/**
	 * Only DIR and MAILHOST are required, since readConfigFile gives the other settings defaults.
	 * An empty string means the settings are usable.
	 */
	private String checkConfiguration(Hashtable h) {
		if (h.get(DIR) == null)
			return "Could not read work directory";
		if (h.get(MAILHOST) == null)
			return "Could not detect mailhost";
		return "";
	}

	/**
	 * Deletes everything below dir, depth first, but not dir itself. If the path is not a readable
	 * directory, list() returns null and the exception that follows is caught, so nothing happens.
	 */
	private void clearDirectory(String dir) {
		try {
			String[] names = lookupFile(dir).list();
			for (int i = 0; i < names.length; i++) {
				String nm = names[i];
				if (!nm.equals(".") && !nm.equals("..")) {
					File f = lookupFile(dir + separator + nm);
					if (f.isDirectory()) {
						clearDirectory(dir + separator + nm);
					}
					f.delete();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The id is the current millisecond time followed by HOW_LONG numbers from 100000 to 999999,
	 * each exactly six digits, so 36 random digits follow the time.
	 */
	private String getId() {
		String strId = "";
		synchronized (SessionIdLock) {
			long millis = System.currentTimeMillis();
			Random rnd = new SecureRandom();
			strId = String.valueOf(millis);
			for (int i = 1; i <= HOW_LONG; i++) {
				strId += 100000 + rnd.nextInt(900000);
			}
		}
		return strId;
	}

	/**
	 * Reads "key: value" lines and splits at the first colon, so values may contain colons. Blank
	 * lines, lines starting with '#' or "//", and lines whose colon is missing, first or last are
	 * skipped. A read error keeps whatever was parsed so far, and the checks and defaults below
	 * still run.
	 */
	private void readConfigFile(String fileName, Hashtable h) {

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(lookupFile(fileName))));
			String str;
			while ((str = in.readLine()) != null) {
				str = str.trim();
				if (str.length() > 0) {
					int i = str.indexOf(":");
					if ((i > 0) && (i < str.length() - 1) && (str.charAt(0) != '#')
							&& (!str.startsWith("//")))
						h.put(str.substring(0, i).trim().toUpperCase(), str.substring(
								i + 1).trim());
				}
			}
			in.close();
			File ff = lookupFile(fileName);
			h.put(EDITED, "" + ff.lastModified());
		} catch (Exception e) {
		}

		String port;
		// A port that does not parse as a positive integer is removed, and then gets the default
		// below.
		if ((port = (String) h.get(PORT)) != null) {
			try {
				int i = Integer.parseInt(port);
				if (i <= 0)
					h.remove(PORT);
			} catch (Exception e) {
				h.remove(PORT);
			}
		}

		if ((port = (String) h.get(PORT1)) != null) {
			try {
				int i = Integer.parseInt(port);
				if (i <= 0)
					h.remove(PORT1);
			} catch (Exception e) {
				h.remove(PORT1);
			}
		}

		String domain;
		if ((domain = (String) h.get(DOMAIN)) != null && domain.length() == 0)
			h.remove(DOMAIN);

		String dir;
		// A DIR that cannot be listed as a directory is removed, which makes checkConfiguration
		// fail on every request.
		if ((dir = (String) h.get(DIR)) != null) {
			try {
				if (lookupFile(dir).list() == null) {
					h.remove(DIR);
				}
			} catch (Exception e) {
				h.remove(DIR);
			}
		}

		if (h.get(PORT) == null)
			h.put(PORT, DEFPORT);

		if (h.get(PORT1) == null)
			h.put(PORT1, DEFPORT1);

		if (h.get(DOMAIN) == null)
			h.put(DOMAIN, DEFDOMAIN);

		if (h.get(ENCODING) == null)
			h.put(ENCODING, DEFENCODING);
	}

	/**
	 * Returns the text after the first occurrence of key in the raw query, up to the next '&',
	 * without URL-decoding, or "" when the query or key is missing. Example: "a1=a8&a2=123" with
	 * key "a2=" gives "123".
	 */
	private String getFromQuery(String query, String key) {
		if (query == null)
			return "";
		int i;
		if ((i = query.indexOf(key)) < 0)
			return "";
		String s = query.substring(i + key.length());
		if ((i = s.indexOf("&")) < 0)
			return s;
		return s.substring(0, i);
	}

	/**
	 * Makes text fit for WML: escapes the five XML special characters, doubles '$', and turns each
	 * NEWLINE into "<br/>". Example on a system whose separator is "\n": "a<b$\nc" becomes
	 * "a&lt;b$$<br/>c". Null or empty input gives "".
	 */
	private String prepareString(String s) {
		StringBuffer buf = new StringBuffer();
		if (s == null)
			return "";
		if (s.length() == 0)
			return "";

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '>') {
				buf.append("&gt;");
			} else if (c == '<') {
				buf.append("&lt;");
			} else if (c == '&') {
				buf.append("&amp;");
			} else if (c == '"') {
				buf.append("&quot;");
			} else if (c == '\'') {
				buf.append("&apos;");
			} else {
				buf.append(c);
			}
		}
		String tmp = replaceDollar(buf.toString());
		String result = "";
		int i;
		while ((i = tmp.indexOf(NEWLINE)) >= 0) {
			if (i == 0) {
				result += ("<br/>");
				if (tmp.equals(NEWLINE))
					tmp = "";
				else
					tmp = tmp.substring(NEWLINE.length());
				continue;
			}
			result += (tmp.substring(0, i) + "<br/>");
			if ((i + NEWLINE.length()) >= tmp.length())
				tmp = "";
			else
				tmp = tmp.substring(i + NEWLINE.length());
		}
		return result + tmp;
	}

	/**
	 * On any failure, such as an unknown charset name, the input is returned unchanged.
	 */
	private String decodeString(String s1, String in, String out) {
		String s = "";
		try {
			if (in == null)
				in = "ISO-8859-1";
			s = new String(s1.getBytes(in), out);
		} catch (Exception e) {
			s = s1;
		}
		return s;
	}

	/**
	 * In WML, '$' starts a variable reference, so each one is doubled to show a literal dollar
	 * sign.
	 */
	private String replaceDollar(String str) {
		StringBuffer buf = new StringBuffer("");
		for (int i = 0; i < str.length(); i++) {
			char c;
			if ((c = str.charAt(i)) == '$')
				buf.append("$$");
			else
				buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the check. The
	 * trailing separator keeps a sibling such as "/w2" from counting as inside "/w", and the
	 * length test excludes the base itself. An IOException counts as outside.
	 */
	private boolean isInsideDirectory(String base, String path) {
		try {
			String b = lookupFile(base).getCanonicalPath();
			String p = lookupFile(path).getCanonicalPath();
			if (!b.endsWith(File.separator))
				b += File.separator;
			return p.startsWith(b) && p.length() > b.length();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Absolute names are used as they are; relative ones are resolved against the web
	 * application's root directory.
	 */
	private File lookupFile(String fileName) {
		File f = new File(fileName);
		if (f.isAbsolute())
			return f;
		return new File(context.getRealPath("/"), fileName);
	}

}
