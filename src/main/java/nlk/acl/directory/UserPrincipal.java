/*
 * Identifies a user by login plus origin (local account or LDAP entry) and carries the display
 * name and e-mail that searches use. Access lists compare principals with equals, so only the
 * login and the LDAP flag decide identity.
 */
package nlk.acl.directory;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user: a local account or an entry of the LDAP directory.
 **/
public class UserPrincipal implements Principal, Serializable {
	public static final String LOGIN = "login";
	public static final String FRIENDLY_NAME = "friendly.name";
	public static final String EMAIL = "email";

	private String _login;
	private String _friendlyName;
	private String _email;
	private boolean _ldap;

	public UserPrincipal(String login, String friendlyName, String email, boolean ldap) {
		_login = login;
		_friendlyName = friendlyName;
		_email = email;
		_ldap = ldap;
	}

	public String getName() {
		return _login;
	}

	public String getFriendlyName() {
		return _friendlyName;
	}

	public String getEmail() {
		return _email;
	}

	public boolean isLDAP() {
		return _ldap;
	}

	/**
	 * the value of one of the attributes of SearchFilterInfo
	 */
	public String getAttribute(String attribute) {
		// Any other name, LOGIN included, falls back to the login, so an unknown attribute
		// searches on logins.
		if (FRIENDLY_NAME.equals(attribute))
			return _friendlyName;
		if (EMAIL.equals(attribute))
			return _email;
		return _login;
	}

	public boolean equals(Object o) {
		// A local "ann" and an LDAP "ann" are different principals. Friendly name and e-mail are
		// ignored, so a changed display name keeps access-list membership.
		return o instanceof UserPrincipal && ((UserPrincipal) o)._ldap == _ldap && ((UserPrincipal) o)._login.equals(_login);
	}

	public int hashCode() {
		// Hashes the login alone, which stays consistent with equals because equal principals
		// share their login.
		return _login.hashCode();
	}

	public String toString() {
		// For example "local:ann (Ann B)".
		return (_ldap ? "ldap:" : "local:") + _login + " (" + _friendlyName + ")";
	}
}
