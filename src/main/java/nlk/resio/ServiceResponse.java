/*
 * Serializable holder for a Principal and a return value, both null until their setters are
 * called.
 */
package nlk.resio;

import java.io.Serializable;
import java.security.Principal;

public class ServiceResponse implements Serializable {
	private Principal _principal;
	private Object _returnValue;

	public Principal getPrincipal() {
		return _principal;
	}

	public void setPrincipal(Principal principal) {
		_principal = principal;
	}

	public Object getReturnValue() {
		return _returnValue;
	}

	public void setReturnValue(Object returnValue) {
		_returnValue = returnValue;
	}
}
