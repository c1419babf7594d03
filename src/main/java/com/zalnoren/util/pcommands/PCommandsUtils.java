/*
 * Formatting helpers shared by console command groups. printDictionary prints a table of keys and
 * values as two columns: the keys, then a gap, then the values, each value line indented to the
 * value column so that wrapped and multi-line values stay under their own column.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utilities for console shell commands.
 */
public class PCommandsUtils {

	/**
	 * Tabs in values are printed as this many spaces, so that line widths can be counted.
	 */
	private static final String TAB_SPACES = "    ";

	/**
	 * Prints a dictionary as a table of keys and values.
	 * @param dictionary - the keys and values to print.
	 * @param writer - PrintStream instance.
	 * @param sortKeys - prints the keys in their natural order instead of the table's.
	 * @param gap - number of spaces between a key and its value.
	 * @param alignValues - starts every value in one column after the longest key.
	 * @param lineWidth - the width the lines are kept to when wrapLines is set.
	 * @param wrapLines - breaks value lines longer than lineWidth at spaces onto new lines.
	 */
	public static void printDictionary(Hashtable dictionary, PrintStream writer, boolean sortKeys,
			int gap, boolean alignValues, int lineWidth, boolean wrapLines) {
		Vector keys = new Vector(dictionary.keySet());
		if (sortKeys) {
			Collections.sort(keys);
		}
		int keysWidth = 0;
		for (int i = 0; alignValues && i < keys.size(); i++) {
			keysWidth = Math.max(keysWidth, keys.elementAt(i).toString().length());
		}
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.elementAt(i).toString();
			int valueColumn = (alignValues ? keysWidth : key.length()) + gap;
			String indent = spaces(valueColumn);
			buff.append(key).append(spaces(valueColumn - key.length()));
			// Each line of a multi-line value, and each piece of a wrapped line, starts at the
			// value column.
			String[] lines = dictionary.get(keys.elementAt(i)).toString().split("\n", -1);
			for (int j = 0; j < lines.length; j++) {
				String line = lines[j].replace("\t", TAB_SPACES);
				int room = Math.max(lineWidth - valueColumn, 1);
				while (wrapLines && line.length() > room) {
					int cut = line.lastIndexOf(' ', room);
					if (cut <= 0) {
						cut = room;
					}
					buff.append(line.substring(0, cut)).append('\n').append(indent);
					line = line.substring(cut).trim();
				}
				buff.append(line).append('\n');
				if (j < lines.length - 1) {
					buff.append(indent);
				}
			}
		}
		writer.print(buff.toString());
	}

	private static String spaces(int count) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < count; i++) {
			buff.append(' ');
		}
		return buff.toString();
	}

}
