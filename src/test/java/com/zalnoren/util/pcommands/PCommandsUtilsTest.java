/*
 * Checks printDictionary with sorted, aligned, wrapped values and a gap of 5.
 */
package com.zalnoren.util.pcommands;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Test;

public class PCommandsUtilsTest {

	private static String print(Hashtable table, int width) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PCommandsUtils.printDictionary(table, new PrintStream(out, true), true, 5, true, width, true);
		return out.toString();
	}

	@Test
	public void sortsKeysAndAlignsValues() {
		Hashtable table = new Hashtable();
		table.put(" 10", "ten");
		table.put("  2", "two");
		table.put("name", "n");
		// A space sorts before a digit, so "  2" precedes " 10". The longest key has 4 characters,
		// which puts the values at column 9.
		assertEquals("  2      two\n 10      ten\nname     n\n", print(table, 100));
	}

	@Test
	public void wrapsAtSpacesAndIndentsValueLines() {
		Hashtable table = new Hashtable();
		table.put("k", "one two three\n\tfour");
		// At width 14 and column 6, room is 8. The last space at or before index 8 is at 7, which
		// gives "one two". The tab adds 4 spaces to the 6-space indent.
		assertEquals("k     one two\n      three\n          four\n", print(table, 14));
	}

}
