/*
 * Typed Vector of attribute keys, filled from another Vector's elements.
 */
package nlk.util;

import java.util.Vector;

/**
 * The attribute keys a TOC keeps.
 **/
public class InclusionKeys extends Vector {
	public InclusionKeys(Vector keys) {
		super(keys);
	}
}
