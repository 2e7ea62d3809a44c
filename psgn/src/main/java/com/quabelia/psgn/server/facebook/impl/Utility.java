package com.quabelia.psgn.server.facebook.impl;

/**
 * Text helpers for what is sent on to the server.
 */
public class Utility {

	/**
	 * Drops what UTF-8 can't carry: lone surrogates and undefined characters
	 */
	public static String removeNonUtf8CompliantCharacters(String text) {
		StringBuilder clean = new StringBuilder();
		for (int i = 0; i < text.length(); ) {
			int c = text.codePointAt(i);
			i += Character.charCount(c);
			if (Character.isDefined(c) && Character.getType(c) != Character.SURROGATE) {
				clean.appendCodePoint(c);
			}
		}
		return clean.toString();
	}
}
