package com.syroto.tm.model.util;

import com.syroto.tm.model.targetmanagement.ComputerPort;

import java.util.Comparator;

/**
 * Orders ports by name, and other objects (labels such as "COM3 - SERIAL - DEVELOPMENT") by their
 * text, in natural order: runs of digits compare as numbers, so COM2 comes before COM10.
 */
public class ComputerPortComparator implements Comparator<Object> {

	public int compare(Object o1, Object o2) {
		String s1 = text(o1);
		String s2 = text(o2);
		int i = 0;
		int j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitsEnd(s1, i);
				int end2 = digitsEnd(s2, j);
				// Leading zeros are stripped, so "007" and "7" compare equal and the scan goes on
				// after both runs.
				String n1 = stripZeros(s1.substring(i, end1));
				String n2 = stripZeros(s2.substring(j, end2));
				// A shorter run is the smaller number, and runs of equal length compare as text.
				// No parsing is done, so long runs cannot overflow. For example, "2" against "10"
				// is 1 - 2 = -1, putting COM2 first.
				int result = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
				if (result != 0) {
					return result;
				}
				i = end1;
				j = end2;
			} else {
				if (c1 != c2) {
					// Other characters compare by UTF-16 code, so case matters.
					return c1 - c2;
				}
				i++;
				j++;
			}
		}
		// When the shared part is equal, the text with more left sorts later, so "COM" comes
		// before "COM1".
		return (s1.length() - i) - (s2.length() - j);
	}

	private static String text(Object o) {
		if (o instanceof ComputerPort) {
			// A null name compares as the text "null" instead of throwing.
			return String.valueOf(((ComputerPort) o).getName());
		}
		return String.valueOf(o);
	}

	private static int digitsEnd(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}

	private static String stripZeros(String digits) {
		int i = 0;
		// At least one digit is kept, so "000" becomes "0", not an empty string.
		while (i < digits.length() - 1 && digits.charAt(i) == '0') {
			i++;
		}
		return digits.substring(i);
	}
}
