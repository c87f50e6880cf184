/*
 * Copies the given keys; its own class sets it apart from plain key Vectors in TOC cache lookups.
 */
package nlk.util;

import java.util.Vector;

/**
 * The attribute keys a TOC leaves out.
 **/
public class ExclusionKeys extends Vector {
	public ExclusionKeys(Vector keys) {
		super(keys);
	}
}
