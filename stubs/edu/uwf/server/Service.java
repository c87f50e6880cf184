// Stand-in for the host framework's Service base class (edu.uwf.*, not served anywhere):
// the methods a loaded service overrides.
package edu.uwf.server;

import edu.uwf.io.CommHelper;

import java.io.Serializable;
import java.util.Hashtable;

public abstract class Service {
	public abstract Hashtable getAttributes();

	public abstract void handleRequest(CommHelper commHelper, boolean calledFromWithinSameVM);

	public abstract Serializable requestToService(Serializable serializable, boolean calledFromWithinSameVM);

	public abstract String getServiceName();

	public abstract boolean initService();

	public abstract void restartService();

	public abstract boolean okToStopService();

	public abstract String getServiceType();
}
