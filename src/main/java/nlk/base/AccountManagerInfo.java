/*
 * Holds the e-mail address that PasswordRequestor compares with a folder's local administrators;
 * the constructor trims surrounding spaces and keeps null as null.
 */
package nlk.base;

import java.io.Serializable;

/**
 * Who asks for a folder's passwords. String form: the e-mail address.
 **/
public class AccountManagerInfo implements Serializable {
	private String _email;

	public AccountManagerInfo(String s) {
		_email = (s == null ? null : s.trim());
	}

	public String getEmail() {
		return _email;
	}

	public String toString() {
		return _email;
	}
}
