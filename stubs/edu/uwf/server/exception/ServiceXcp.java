// Stand-in for the host framework's ServiceXcp (edu.uwf.*, not served anywhere): an Exception with a code.
package edu.uwf.server.exception;

public class ServiceXcp extends Exception {
	private int _code;

	public ServiceXcp(int code, String message) {
		super(message);
		_code = code;
	}

	public int getCode() {
		return _code;
	}
}
