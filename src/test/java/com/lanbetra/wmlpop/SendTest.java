/*
 * Sends letters through the servlet and checks that they arrive. a1=a10 gives the compose form.
 * a1=a15 submits it with To in a12, Cc in a31, subject in a13 and text in a14, while replies and
 * forwards submit the same fields to a1=a27 and a1=a28. The last test drives smtpMail directly,
 * then checks the stored raw letter, the opened card and the decoded attachment bytes.
 */
package com.lanbetra.wmlpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

// new letters, replies and forwards through the servlet, and smtpMail as its callers use it
public class SendTest extends Deployment {

	/**
	 * Decodes the stored file as ISO-8859-1, where each byte maps to one char, so the raw header
	 * lines can be compared as stored.
	 */
	private static String file(Letter letter) throws Exception {
		return new String(Files.readAllBytes(Paths.get(letter.getFile())),
				"ISO-8859-1");
	}

	@Test
	public void aNewLetterArrivesWithItsSubjectTextAndCc() throws Exception {
		login("alice");
		assertTrue(card("a1=a10&a2=" + id).contains("<input name=\"sTo\""));
		// Sending returns the main card. alice's own count stays 0 because the letter goes to bob.
		String card = card("a1=a15&a2=" + id, "a12", "bob@localhost", "a31",
				"carol@localhost", "a13", "Greeting", "a14", "Hello Bob");
		assertTrue(card, card.contains("<p>Messages: 0</p>"));
		await("bob", 1);
		Letter letter = mailbox("bob")[0];
		assertEquals("Greeting", letter.getSubject());
		assertEquals("alice@localhost", letter.getFrom());
		assertTrue(letter.getPart(0).contains("Hello Bob"));
		// The Cc header must reach the stored file with "\n" line ends.
		assertTrue(file(letter).contains("\nCc: carol@localhost\n"));
	}

	@Test
	public void aReplyOffersTheSenderAndArrives() throws Exception {
		send("alice", "bob", "Hello", "Hi Bob");
		login("bob");
		card("a1=a11&a2=" + id);
		// Choosing a27 on the opened letter gives a form with the sender as To and the subject as
		// "Re:" plus the original, with no space between.
		String card = card("a1=a20&a2=" + id, "a16", "a27");
		assertTrue(card, card.contains("name=\"sTo\" type=\"text\" value=\"alice@localhost\""));
		assertTrue(card, card.contains("value=\"Re:Hello\""));
		// An empty a31 sends the reply without a Cc.
		card("a1=a27&a2=" + id, "a12", "alice@localhost", "a31", "", "a13",
				"Re:Hello", "a14", "Hi Alice");
		await("alice", 1);
		Letter reply = mailbox("alice")[0];
		assertEquals("Re:Hello", reply.getSubject());
		assertTrue(reply.getPart(0).contains("Hi Alice"));
	}

	@Test
	public void aForwardQuotesTheOriginal() throws Exception {
		send("alice", "bob", "Hello", "Hi Bob");
		Letter original = mailbox("bob")[0];
		login("bob");
		card("a1=a11&a2=" + id);
		// The forward form keeps the subject unchanged.
		assertTrue(card("a1=a20&a2=" + id, "a16", "a28").contains("value=\"Hello\""));
		card("a1=a28&a2=" + id, "a12", "alice@localhost", "a31", "", "a13",
				"Fwd: Hello", "a14", "See below");
		await("alice", 1);
		String text = mailbox("alice")[0].getPart(0);
		assertTrue(text, text.contains("See below"));
		// The forwarded text quotes the original's Date, From and Subject as "Name:value" lines,
		// followed by its text.
		assertTrue(text, text.contains("Date:" + original.getDate() + "\n"
				+ "From:alice@localhost\nSubject:Hello\n"));
		assertTrue(text, text.contains("Hi Bob"));
	}

	@Test
	public void smtpMailSendsHeadersTextFilesAndAttachments() throws Exception {
		File notes = tmp.newFile("notes.txt");
		// ".more" and ".hidden" start with a dot, and the data also has a lone "." line. In SMTP
		// such a line ends the data, so these check that dot lines survive transmission.
		Files.write(notes.toPath(), Arrays.asList("A line from a file", ".more"));
		// i * 37 cast to a byte wraps mod 256. For example, i = 7 gives 259, stored as 3, so the
		// file holds bytes outside ASCII.
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 37);
		File data = tmp.newFile("data.bin");
		Files.write(data.toPath(), bytes);

		smtpMail s = new smtpMail();
		assertEquals(smtpMail.OK, s.open(HOST, 25));
		s.setDomain("localhost");
		s.setFrom("alice@localhost");
		// Both recipients are given in one comma-separated string, and each mailbox must receive
		// the letter.
		s.setTo("alice@localhost, bob@localhost");
		s.addHeader("Subject", "Files");
		s.addHeader("X-Kept", "yes");
		s.addHeader("X-Dropped", "no");
		s.removeHeader("X-Dropped");
		s.addData("Some text\n.\n.hidden");
		s.addTextFile(notes.getPath());
		s.addAttachment(data.getPath());
		// The second attachment takes the given name. Its "&" shows on the card as "&amp;".
		s.addAttachment(data.getPath(), "Q&A notes.bin");
		assertEquals(smtpMail.OK, s.transmit());
		assertEquals(smtpMail.OK, s.close());
		await("alice", 1);
		await("bob", 1);
		String raw = file(mailbox("alice")[0]);
		assertTrue(raw.contains("\nX-Kept: yes\n"));
		assertFalse(raw.contains("X-Dropped"));

		login("bob");
		String card = openNewest();
		// The text and the text file's lines appear in sequence, joined by <br/>, with the leading
		// dots kept.
		assertTrue(card, card.contains("Some text<br/>.<br/>.hidden<br/>A line from a file<br/>.more"));
		assertTrue(card, card.contains("<b>attachment:</b><i>data.bin</i>"));
		assertTrue(card, card.contains("<b>attachment:</b><i>Q&amp;A notes.bin</i>"));

		Letter letter = mailbox("bob")[0];
		MessagePart attachment = (MessagePart) letter.getParts().elementAt(2);
		// Reads the line at the start of the third part and decodes it with readMime. The file is
		// opened before the offset is set and closed afterwards.
		letter.openFile();
		letter.setOffset(attachment.getFirst());
		int[] decoded = letter.readMime(letter.readLine());
		letter.closeFile();
		// One line decodes to 48 bytes, which is 64 base64 characters, so only the first 48 of the
		// 100 bytes are compared. Each byte is compared unsigned, from 0 to 255, through & 0xFF.
		assertEquals(48, decoded.length);
		for (int i = 0; i < decoded.length; i++)
			assertEquals(bytes[i] & 0xFF, decoded[i]);
	}
}
