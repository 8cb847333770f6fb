/*
 * Stand-in for the outside utility library's StringTools, which cannot be had here: only the
 * member this project calls.
 */
package org.jenerateit.util;

public class StringTools {

	/**
	 * @return true when the string holds a character other than white space
	 */
	public static boolean isText(final String text) {
		return text != null && !text.isBlank();
	}

}
