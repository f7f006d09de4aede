/*
 * Checks FileLines.readBetween: it returns the text between the start and end markers, and returns
 * null when the start marker or the end marker is absent.
 */
package javatools.filehandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileLinesTest {

	private static final String BEGIN = "<text xml:space=\"preserve\">";

	@Test
	public void readBetweenGivesTheTextOrNullWhenAMarkerIsMissing() {
		assertEquals("Hello", FileLines.readBetween("<page>" + BEGIN + "Hello</text></page>", BEGIN, "</text>"));
		assertNull(FileLines.readBetween("<page><redirect/></page>", BEGIN, "</text>"));
		assertNull(FileLines.readBetween("<page>" + BEGIN + "unclosed", BEGIN, "</text>"));
	}
}
