/*
 * Carries one search criterion from a client to Authentication.getPrincipals, which matches the
 * value as a case-insensitive substring; a null value there matches every principal.
 */
package nlk.acl.directory;

import java.io.Serializable;

/**
 * An attribute of SearchFilterInfo and a value to match: principals whose attribute
 * contains the value, ignoring case.
 **/
public class SearchFilter implements Serializable {
	private String _attribute;
	private String _value;

	public SearchFilter(String attribute, String value) {
		_attribute = attribute;
		_value = value;
	}

	public String getAttribute() {
		return _attribute;
	}

	public String getValue() {
		return _value;
	}
}
