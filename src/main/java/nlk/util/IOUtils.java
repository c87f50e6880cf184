/*
 * Returns true only when the id's text parses as a URI that converts to a URL; relative or
 * malformed text gives false.
 */
package nlk.util;

import java.net.URI;

import nlk.base.ObjectId;

public class IOUtils {
	/**
	 * the id is an absolute URL
	 */
	public static boolean isURL(ObjectId id) {
		try {
			return new URI(id.toString()).toURL() != null;
		} catch (Exception e) {
			return false;
		}
	}
}
