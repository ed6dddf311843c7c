/*
 * Stand-in for the regex helper of another product's IDE commons (outside code that no registry serves):
 * only the members TM calls.
 */
package com.wavecom.openat.ide.commons.ui.utils;

/**
 * Search-text helpers.
 */
public final class RegexUtil {

	/** Characters that mean something in a regular expression, wildcards aside. */
	private static final String META_CHARACTERS = "\\^$.|+()[]{}"; //$NON-NLS-1$

	private RegexUtil() {
	}

	/**
	 * Turns a search text with wildcards (* any string, ? any character) into a regular expression
	 * matching it literally otherwise. The other meta characters are escaped one by one with a
	 * backslash, so the expression stays valid once lower-cased.
	 * 
	 * @param search
	 *            the search text
	 * @return the regular expression, "" for a null or empty text
	 */
	public static String escapeRegexForSearch(String search) {
		StringBuilder regex = new StringBuilder();
		if (search == null) {
			return regex.toString();
		}
		for (char c : search.toCharArray()) {
			if (c == '*') {
				regex.append(".*"); //$NON-NLS-1$
			} else if (c == '?') {
				regex.append('.');
			} else {
				if (META_CHARACTERS.indexOf(c) >= 0) {
					regex.append('\\');
				}
				regex.append(c);
			}
		}
		return regex.toString();
	}
}
