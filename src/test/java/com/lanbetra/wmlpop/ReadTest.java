/*
 * Covers the read card and the opened letter. Posting to a1=a19 sends the read card's menu choice
 * in a16, and a1=a20 does the same from an opened letter. A paged card carries its position in
 * a26, and posting that back with the choice a30 gives the following page.
 */
package com.lanbetra.wmlpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

// refreshing, reading, opening, paging and deleting letters
public class ReadTest extends Deployment {
	/**
	 * Captures the a26 position. On the last page it is absent, which ends the paging loop below.
	 */
	private static final Pattern POSITION = Pattern
			.compile("name=\"a26\" value=\"(\\d+)\"");

	@Test
	public void refreshCountsALetterThatArrived() throws Exception {
		assertTrue(login("bob").contains("<p>Messages: 0</p>"));
		send("alice", "bob", "Hello", "Hi Bob");
		// A refresh (a1=a8) counts the mailbox again and picks up the letter that arrived after
		// login.
		assertTrue(card("a1=a8&a2=" + id).contains("<p>Messages: 1</p>"));
	}

	@Test
	public void readShowsTheNewestLetterAndMovesToOlderAndNewer()
			throws Exception {
		send("alice", "bob", "One", "first");
		send("alice", "bob", "Two", "second");
		login("bob");
		String card = card("a1=a11&a2=" + id);
		assertTrue(card, card.contains("<p><b>Subject:</b>Two</p>"));
		assertTrue(card, card.contains("<p><b>From:</b>alice@localhost</p>"));
		// mailbox lists letters oldest first, so index 1 is "Two". Its Date as Letter parses it
		// must match the card.
		assertTrue(card, card.contains("<p><b>Date:</b>" + mailbox("bob")[1].getDate()));
		assertTrue(card, card.contains(">Open letter</option>"));
		assertTrue(card, card.contains(">Next letter</option>"));
		// The newest letter has nothing newer, so the card offers no Prev letter.
		assertFalse(card, card.contains(">Prev letter</option>"));

		// a22 (Next letter) moves to the older "One" and a23 moves back to "Two".
		card = card("a1=a19&a2=" + id, "a16", "a22");
		assertTrue(card, card.contains("<p><b>Subject:</b>One</p>"));
		assertTrue(card, card.contains(">Prev letter</option>"));
		card = card("a1=a19&a2=" + id, "a16", "a23");
		assertTrue(card, card.contains("<p><b>Subject:</b>Two</p>"));
	}

	@Test
	public void openShowsTheTextPageByPage() throws Exception {
		// Builds 200 words, " w100" to " w299", 1000 characters in all, which do not fit on one
		// page.
		StringBuilder text = new StringBuilder();
		for (int i = 100; i < 300; i++)
			text.append(" w").append(i);
		send("alice", "bob", "Long", text.toString());
		login("bob");
		String card = openNewest();
		assertTrue(card, card.contains(" w100 w101"));
		assertFalse(card, card.contains("w299"));
		assertTrue(card, card.contains(">Next page</option>"));

		Matcher position = POSITION.matcher(card);
		assertTrue(card, position.find());
		// Posting the position back with a30 gives the next page. Here that page holds the end of
		// the text and not its start.
		card = card("a1=a20&a2=" + id, "a16", "a30", "a26", position.group(1));
		assertTrue(card, card.contains("w298 w299"));
		assertFalse(card, card.contains("w100"));
	}

	@Test
	public void noPageEndsInsideAnEntityOrADoubledDollar() throws Exception {
		// Each of the 401 ampersands should appear as "&amp;", and each of the 800 dollars as
		// "$$", the WML escape for a dollar sign.
		char[] amps = new char[401];
		char[] dollars = new char[800];
		Arrays.fill(amps, '&');
		Arrays.fill(dollars, '$');
		send("alice", "bob", "Symbols", new String(amps) + "\n" + new String(dollars));
		login("bob");
		String card = openNewest();
		// Finds a bare "&" that does not start "&amp;" or "&nbsp;", or an odd-length run of
		// dollars. Either one means a page was cut inside an escape.
		Pattern broken = Pattern.compile("&(?!amp;|nbsp;)|(?<!\\$)(\\$\\$)*\\$(?!\\$)");
		StringBuilder text = new StringBuilder();
		while (true) {
			String page = card.substring(0, card.indexOf("</card>"));
			assertFalse(page, broken.matcher(page).find());
			// Only the text from the first "&nbsp;" onward is collected, so the counts below see
			// the letter text and not the markup before it.
			text.append(page.substring(page.indexOf("&nbsp;")));
			Matcher position = POSITION.matcher(card);
			if (!position.find())
				break;
			card = card("a1=a20&a2=" + id, "a16", "a30", "a26", position.group(1));
		}
		// 401 "&amp;" split into 402 pieces. 800 dollars escaped to 1600 form 800 "$$" pairs,
		// which split into 801 pieces, so nothing was lost or doubled across pages.
		assertEquals(402, text.toString().split("&amp;", -1).length);
		assertEquals(801, text.toString().split("\\$\\$", -1).length);
	}

	@Test
	public void deleteFromTheActionsAndFromTheOpenLetter() throws Exception {
		send("alice", "bob", "One", "first");
		send("alice", "bob", "Two", "second");
		login("bob");
		card("a1=a11&a2=" + id);
		// a24 on the read card deletes the letter shown, the newest "Two", and returns the main
		// card, leaving only "One".
		String card = card("a1=a19&a2=" + id, "a16", "a24");
		assertTrue(card, card.contains("<p>Messages: 1</p>"));
		assertEquals("One", mailbox("bob")[0].getSubject());

		openNewest();
		// Deleting from the opened letter removes the last one, so bob's mailbox is empty.
		card = card("a1=a20&a2=" + id, "a16", "a24");
		assertTrue(card, card.contains("<p>Messages: 0</p>"));
		assertEquals(0, mailbox("bob").length);
	}
}
