/*
 * Drives the deployed web app through card and login and checks the returned WML by substring. The
 * a1 value picks the action and a2 carries the session id. Each test starts with both mailboxes
 * emptied, and any server started here is stopped after the test.
 */
package com.lanbetra.wmlpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

// the login card, the settings it rests on, the main card and logging out
public class LoginTest extends Deployment {

	@Test
	public void aRequestWithoutActionGivesTheLoginCard() throws Exception {
		// With an empty query there is no action, so the login form comes back.
		String card = card("");
		assertTrue(card, card.contains("<input name=\"sUser\""));
		assertTrue(card, card.contains("<input name=\"sPassword\""));
	}

	@Test
	public void settingsWithoutWorkFolderOrMailhostGiveTheErrorCard()
			throws Exception {
		// The first settings file has only a MAILHOST line, so the missing work folder is
		// reported. The second has only DIR, so the mailhost is reported. Each call to start
		// brings up a new server with that file, and url switches to it.
		File settings = tmp.newFile();
		Files.write(settings.toPath(), Arrays.asList("MAILHOST: " + HOST));
		url = start(settings.getPath());
		assertTrue(card("").contains("<p>Could not read work directory</p>"));

		settings = tmp.newFile();
		Files.write(settings.toPath(),
				Arrays.asList("DIR: " + tmp.newFolder().getPath()));
		url = start(settings.getPath());
		assertTrue(card("").contains("<p>Could not detect mailhost</p>"));
	}

	@Test
	public void loginShowsTheCountAndAWrongPasswordDoesNot() throws Exception {
		// send waits until bob's count grows, so the count shown is exactly 1.
		send("alice", "bob", "Hello", "Hi Bob");
		String card = login("bob");
		assertTrue(card, card.contains("<p>Messages: 1</p>"));
		assertTrue(card, card.contains("\">Read</a>"));
		assertTrue(card, card.contains("\">New letter</a>"));
		assertTrue(card, card.contains("\">Logout</a>"));
		// The 42 that login posts is not the session id the server hands back, so a refresh with
		// it finds no session.
		assertTrue(card("a1=a8&a2=42").contains("Connection has been closed"));

		// A wrong password shows the error and the login form again. No session id is recorded.
		card = card("a1=a5", "usr", "bob", "pwd", "wrong", "a2", "1");
		assertTrue(card, card.contains("Could not connect"));
		assertTrue(card, card.contains("<input name=\"sUser\""));
	}

	@Test
	public void anUnknownSessionGetsTheLoginCard() throws Exception {
		String card = card("a1=a11&a2=12345");
		assertTrue(card, card.contains("Connection has been closed"));
	}

	@Test
	public void logoutRemovesTheLetterFilesAndEndsTheSession() throws Exception {
		send("alice", "bob", "Hello", "Hi Bob");
		login("bob");
		// Reading the newest letter stores it as one file in the session's folder under
		// WEB-INF/work, named by the session id.
		card("a1=a11&a2=" + id);
		File folder = new File("src/main/webapp/WEB-INF/work", id);
		assertEquals(1, folder.list().length);

		// Logout returns the login card and empties that folder, and afterwards the same id no
		// longer reaches a session.
		assertTrue(card("a1=a4&a2=" + id).contains("<input name=\"sUser\""));
		assertEquals(0, folder.list().length);
		assertTrue(card("a1=a11&a2=" + id).contains("Connection has been closed"));
	}
}
