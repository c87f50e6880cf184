/*
 * A reply whose public field carries the exception the request raised, if any.
 */
package nlk.event.serviceRequest;

import java.io.Serializable;

public class ServiceRequestRepEvt implements Serializable {
	public Throwable _exception;
}
