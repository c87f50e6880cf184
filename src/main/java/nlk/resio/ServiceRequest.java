/*
 * Carries a request's named entries in the Hashtable itself, with the service parameter and
 * developer version fixed at construction and read back through getters.
 */
package nlk.resio;

import java.util.Hashtable;

/**
 * A client's request: its entries ("user.id", "password", "accounts.list", "client.id", ...),
 * the service parameter and the client's developer version.
 **/
public class ServiceRequest extends Hashtable {
	private Object _serviceParam;
	private int _developerVersion;

	public ServiceRequest(Object serviceParam, int developerVersion) {
		_serviceParam = serviceParam;
		_developerVersion = developerVersion;
	}

	public Object getServiceParam() {
		return _serviceParam;
	}

	public int getDeveloperVersion() {
		return _developerVersion;
	}
}
