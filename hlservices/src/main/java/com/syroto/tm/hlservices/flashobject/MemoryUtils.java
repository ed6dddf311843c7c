/*
 * Static helpers that render lists of integer values as characters, decimals or uppercase hex,
 * each entry followed by a space, and that keep only the numbers inside an inclusive range.
 */
package com.syroto.tm.hlservices.flashobject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class MemoryUtils {

	public MemoryUtils() {
	}
	
	 public static String toAscii(List<Integer> value) {
    	 StringBuffer buf=new StringBuffer();
    	 for (Integer integer : value) {
			// Each int is cast to a char, so the list [65, 66] renders as "A B ".
			buf.append((char)integer.intValue());
			buf.append(" ");
		}
		return buf.toString();
	}

	 public static String toString(List<Integer> value) {
    	 StringBuffer buf=new StringBuffer();
    	 for (Integer integer : value) {
			buf.append(integer.intValue());
			buf.append(" ");
		}
		return buf.toString();
	}
	 
	public static String toHexString(List<Integer> value) {
	
		StringBuffer buf = new StringBuffer();
		for (Number number : value) {
			buf.append(toHexString(number));
			buf.append(" ");
		}
		// Uppercasing happens after joining, so [255, 10] becomes "ff a " and then "FF A ".
		return buf.toString().toUpperCase();
	}

	/**
	 * @param number
	 *            an Integer or a Long
	 * @return the hexadecimal representation of the number
	 */
	public static String toHexString(Number number) {
		if (number instanceof Integer) {
			return Integer.toHexString((Integer) number);
		} else {
			// Any non-Integer is cast to Long, so other Number types such as Short throw
			// ClassCastException.
			return Long.toHexString((Long) number);
		}
	}
	
	 public static List<Number> filterParameters(List<Number> parameters, long longStart, long longStop){

			List<Number> result=new ArrayList<Number>();
			// Matching elements are appended to result in the input list's iteration order.
			CollectionUtils.select( parameters, new RangeSelector(longStart, longStop),result);
			return result;
			
		}

}
