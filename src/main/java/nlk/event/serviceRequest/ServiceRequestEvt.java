/*
 * A request naming the service function to run as a string.
 */
package nlk.event.serviceRequest;

import java.io.Serializable;

public class ServiceRequestEvt implements Serializable {
	private String _serviceFunction;

	public ServiceRequestEvt(String serviceFunction) {
		_serviceFunction = serviceFunction;
	}

	public String getServiceFunction() {
		return _serviceFunction;
	}
}
