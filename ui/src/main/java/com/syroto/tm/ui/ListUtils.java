package com.syroto.tm.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on lists.
 */
public final class ListUtils {

	private ListUtils() {
	}

	/**
	 * Cuts a list into consecutive chunks: 40 values in chunks of 16 give chunks of 16, 16 and 8.
	 * 
	 * @param list
	 *            the list to cut
	 * @param chunkSize
	 *            the size of each chunk but the last, greater than 0
	 * @return the chunks, in order; none for an empty list
	 */
	public static <T> List<List<T>> split(List<T> list, int chunkSize) {
		List<List<T>> chunks = new ArrayList<List<T>>();
		for (int start = 0; start < list.size(); start += chunkSize) {
			// Each sublist view is copied, so a chunk stays valid when the list is changed later.
			chunks.add(new ArrayList<T>(list.subList(start, Math.min(start + chunkSize, list.size()))));
		}
		return chunks;
	}
}
