/*
 * Checks that the service routes a request by its parameter's type: a Hashtable by its
 * function.name, a ServiceRequestEvt to a reply event carrying a ServiceXcp, and anything else to
 * an InvalidParameterException.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.security.InvalidParameterException;

import org.junit.BeforeClass;
import org.junit.Test;

import edu.uwf.server.exception.ServiceXcp;
import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.resio.ResioXcp;

public class DispatchTest {
	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void dispatchesOnTheParameter() throws Exception {
		ObjectId rootId = (ObjectId) call(null, null, fn("getRootFolderId"));
		// A second PrivServer built from the same settings reports the same root id.
		assertEquals(rootId, new PrivServer(settings).getRootFolderId());
		assertEquals(49, ((ResioXcp) call(null, null, fn("noSuchFunction"))).getCode());
		Object reply = call(null, null, new ServiceRequestEvt("anything"));
		assertTrue(((ServiceRequestRepEvt) reply)._exception instanceof ServiceXcp);
		assertTrue(call(null, null, "a string") instanceof InvalidParameterException);
	}
}
