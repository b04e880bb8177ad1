/*
 * Checks how Letter splits a stored letter into parts. Each test writes lines to a temporary file,
 * points a Letter at it, calls parseFile and reads the parts back through getPart and getParts.
 * The expected texts end in NL because Files.write puts the line separator after every line, the
 * last one included.
 */
package com.lanbetra.wmlpop;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Letter's parsing rules, on letters stored as Mbox.getLetter stores them
public class LetterTest {
	private static final String NL = System.getProperty("line.separator");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes each argument as one line of a fresh temporary file. The path and id are set before
	 * parseFile reads the file.
	 */
	private Letter parse(String... lines) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		Letter letter = new Letter();
		letter.setFile(file.getPath());
		letter.setId(1);
		letter.parseFile();
		return letter;
	}

	@Test
	public void aLetterEndingWithItsAttachmentKeepsItsTextAndAttachment()
			throws Exception {
		// The attachment runs from its headers to the closing "--XYZ--", so the letter gives
		// exactly two parts, with the text part first.
		Letter letter = parse("From: alice@localhost", "Subject: data",
				"Content-Type: multipart/mixed; boundary=\"XYZ\"", "", "--XYZ",
				"Content-Type: text/plain", "", "See the attached file.",
				"--XYZ", "Content-Type: application/octet-stream",
				"Content-Disposition: attachment; filename=\"data.bin\"", "",
				"AAECAw==", "--XYZ--");
		assertEquals(2, letter.getParts().size());
		assertEquals("See the attached file." + NL, letter.getPart(0));
		// The part list is read with elementAt and cast. Type 1 marks an attachment, and its file
		// name comes from the quoted filename parameter.
		MessagePart attachment = (MessagePart) letter.getParts().elementAt(1);
		assertEquals(1, attachment.getType());
		assertEquals("data.bin", attachment.getFileName());

		// This boundary is unquoted and the letter ends without a closing boundary, yet the text
		// part still runs to the end of the file.
		letter = parse("From: alice@localhost", "Subject: cut",
				"Content-Type: multipart/mixed; boundary=XYZ", "", "--XYZ",
				"Content-Type: text/plain", "", "Cut off before the boundary");
		assertEquals("Cut off before the boundary" + NL, letter.getPart(0));
	}

	@Test
	public void aBodyOfOneLineShowsAndAnEmptyBodyShowsNothing()
			throws Exception {
		assertEquals("Just one line" + NL, parse("From: alice@localhost",
				"Subject: one", "", "Just one line").getPart(0));
		// When a blank line follows the headers and nothing else does, part 0 is the empty string.
		assertEquals("", parse("From: alice@localhost", "Subject: none", "")
				.getPart(0));
	}

	@Test
	public void noPartShowsTheBoundaryLine() throws Exception {
		// The preamble before the first "--XYZ" forms part 0, along with its trailing blank line,
		// so it ends in two NLs. No boundary line shows up in any part.
		Letter letter = parse("From: alice@localhost", "Subject: parts",
				"Content-Type: multipart/mixed; boundary=XYZ", "",
				"This is a multi-part message in MIME format.", "", "--XYZ",
				"Content-Type: text/plain", "", "First line", "Second line",
				"--XYZ--");
		assertEquals("This is a multi-part message in MIME format." + NL + NL,
				letter.getPart(0));
		assertEquals("First line" + NL + "Second line" + NL, letter.getPart(1));
	}
}
