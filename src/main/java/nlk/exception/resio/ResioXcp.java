/*
 * Every service error carries a numeric code, and getMessage puts it first: code 61 with "no such
 * token: x" reads "61: no such token: x". convertToResio passes a ResioXcp through unchanged and
 * wraps anything else as code 65.
 */
package nlk.exception.resio;

/**
 * An error of the Resource service, with its code:
 * 39 no such resource, 49 function not recognized, 55 access denied, 57 invalid credentials,
 * 58 client too old, 59 resource already locked, 60 name already in the folder,
 * 61 no such token or lock, 62 folder TOC not cached, 63 no such principal,
 * 64 passwords not sent, 65 input or output failed.
 **/
public class ResioXcp extends Exception {
	private int _code;

	public ResioXcp(int code, String message) {
		super(message);
		_code = code;
	}

	public ResioXcp(int code, Throwable cause) {
		// Here the message comes from the cause's toString.
		super(cause);
		_code = code;
	}

	public int getCode() {
		return _code;
	}

	public String getMessage() {
		return _code + ": " + super.getMessage();
	}

	public static ResioXcp convertToResio(Throwable t) {
		return (t instanceof ResioXcp ? (ResioXcp) t : new ResioXcp(65, t));
	}
}
