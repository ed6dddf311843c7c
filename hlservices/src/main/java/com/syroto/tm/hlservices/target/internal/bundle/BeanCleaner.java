package com.syroto.tm.hlservices.target.internal.bundle;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Normalises strings read back from the target.
 */
public class BeanCleaner {

	/**
	 * Trim the string, returning null when it is null or empty after trimming
	 */
	public static String cleanResult(String data) {
		if (data == null) {
			return null;
		}
		data = data.trim();
		if (data.length() == 0) {
			return null;
		}
		return data;

	}
	
	/**
	 * Clean the string collection by trimming each value and removing null or empty ones
	 */
	public static Collection<String> cleanResult(Collection<String> data) {
		// A null collection gives null, while a collection holding only blanks gives an empty
		// list, so callers must handle both.
		if (data == null) {
			return null;
		}
		// Always a new list, leaving the input unchanged; for example [" a", "", null] becomes
		// ["a"].
		Collection<String> result = new ArrayList<String>();	
		for (String oneString : data) {
			String cleanOneString = cleanResult(oneString);
			if (cleanOneString != null) {
				result.add(cleanOneString);
			}
		}
		
		return result;

	}

}
