/*
 * Tells clients which attribute names a SearchFilter may use; Authentication.getSearchFilterInfo
 * fills it so toString gives "login,friendly.name,email".
 */
package nlk.acl.directory;

import java.io.Serializable;
import java.util.Vector;

/**
 * The attributes one can search principals on. String form: the attributes, comma separated.
 **/
public class SearchFilterInfo implements Serializable {
	private Vector _attributes;

	public SearchFilterInfo(Vector attributes) {
		_attributes = attributes;
	}

	public Vector getAttributes() {
		return _attributes;
	}

	public String toString() {
		return String.join(",", _attributes);
	}
}
