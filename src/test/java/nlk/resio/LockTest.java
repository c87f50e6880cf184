/*
 * Tests resource locks and change polling, with a short lock timeout and root settings granting
 * annotate to admin and guest. as sends a version 6 request under a named client id, because locks
 * are held per client rather than per login. create makes a resource named after its client and
 * locked by it, and lock asks for a lock of a given type. holder reads the holding client either
 * from a granted token or from the exception naming the current holder.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;

public class LockTest {
	static ObjectId root;

	@BeforeClass
	public static void setUp() throws Exception {
		start("lock.timeout", "1", "root.acl.annotate", "admin,guest");
		root = (ObjectId) admin(fn("getRootFolderId"));
	}

	static Object as(String client, String login, Hashtable p) throws Exception {
		// The login doubles as the password, and no accounts list is sent.
		return call(6, client, login, login, null, p);
	}

	static LockToken create(String client) throws Exception {
		ResourceInfo ri = new ResourceInfo(client, new MIMEType("text/plain"));
		return (LockToken) as(client, "admin", fn("CreateResourceAndGetLock", "folder.id", root, "resource.info", ri, "lock.info", new LockInfo()));
	}

	static Object lock(String client, String login, ObjectId id, String type) throws Exception {
		return as(client, login, fn("GetResourceLock", "resource.id", id, "lock.info", new LockInfo(), "lock.type", type));
	}

	static ObjectId holder(Object o) {
		// A refused lock comes back as ResourceAlreadyLockedXcp carrying the current lock, so both
		// cases yield the holding client.
		return (o instanceof LockToken ? ((LockToken) o).getLockInfo() : ((ResourceAlreadyLockedXcp) o).getLockInfo()).getClientId();
	}

	static String poll(String client) throws Exception {
		String s = "";
		for (Object o : (Vector) as(client, "admin", fn("PollForMessages")))
			s += ((Hashtable) o).get("event.name") + " " + ((Hashtable) o).get("resource.id") + ";";
		return s;
	}

	@Test
	public void locksReleasesTransfersAndPolls() throws Exception {
		admin(fn("getFolderTOC", "folder.id", root));
		// An initial poll empties B's queue, so later polls show only the events caused here.
		poll("B");
		LockToken t = create("A");
		ObjectId id = t.getResourceId();
		assertEquals(new ObjectId("A"), holder(t));
		assertEquals(id, t.getLockInfo().getResourceInfo().getResourceId());
		assertFalse(t.isRestricted());
		// While A holds the lock, B's request fails and names A as the holder.
		assertEquals(new ObjectId("A"), holder(lock("B", "admin", id, "")));
		assertTrue(((FolderTOCSerialized) admin(fn("getFolderTOC", "folder.id", root))).getEntries().toString().contains(id.toString()));
		as("A", "admin", fn("ReleaseResourceLock", "lock.token", t));
		t = (LockToken) lock("B", "admin", id, "");
		// After the transfer C holds the lock, so B is refused again.
		as("B", "admin", fn("TransferResourceLock", "lock.token", t, "new.client.id", new ObjectId("C")));
		assertEquals(new ObjectId("C"), holder(lock("B", "admin", id, "")));
		admin(fn("setResourceInfo", "resource.id", id, "resource.info", new ResourceInfo("A2", new MIMEType("text/plain"))));
		// B gets one message per change, and the queue is empty once read.
		assertEquals("info.changed " + id + ";", poll("B"));
		admin(fn("deleteResourceFromFolder", "resource.id", id));
		assertEquals("deleted " + id + ";", poll("B"));
		assertEquals("", poll("B"));
	}

	@Test
	public void idleHolderLosesLock() throws Exception {
		LockToken t = create("T1");
		// Polling at 700 ms keeps T1 active, so at 1400 ms T2 is still refused; after 1100 ms more
		// with no activity, the lock passes to T2 and T1's release fails with 61.
		Thread.sleep(700);
		poll("T1");
		Thread.sleep(700);
		assertEquals(new ObjectId("T1"), holder(lock("T2", "admin", t.getResourceId(), "")));
		Thread.sleep(1100);
		assertEquals(new ObjectId("T2"), holder(lock("T2", "admin", t.getResourceId(), "")));
		assertEquals(61, ((ResioXcp) as("T1", "admin", fn("ReleaseResourceLock", "lock.token", t))).getCode());
	}

	@Test
	public void annotatorGetsRestrictedLockOnlyWithAnyLock() throws Exception {
		LockToken t = create("G");
		as("G", "admin", fn("ReleaseResourceLock", "lock.token", t));
		ObjectId id = t.getResourceId();
		// Annotate alone cannot take a plain lock, and with ANY_LOCK the bob login, which lacks
		// annotate, is still refused.
		assertEquals(55, ((ResioXcp) lock("G", "guest", id, "")).getCode());
		assertEquals(55, ((ResioXcp) lock("G", "bob", id, "ANY_LOCK")).getCode());
		// Guest does get a lock with ANY_LOCK, but it is a restricted one.
		assertTrue(((LockToken) lock("G", "guest", id, "ANY_LOCK")).isRestricted());
	}
}
