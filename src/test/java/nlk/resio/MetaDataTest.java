/*
 * Tests getMetaData, which answers a list of resource ids with one Hashtable per id. res writes a
 * resource with a thumbnail part only when bytes are given. meta sends the ids, with optional
 * inclusion keys, as the given user, who also serves as the password.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

import nlk.base.*;
import nlk.exception.resio.ResioXcp;

public class MetaDataTest {
	static ObjectId root;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		root = (ObjectId) admin(fn("getRootFolderId"));
	}

	static ObjectId res(Object in, String name, byte[] t) throws Exception {
		Object wt = admin(fn("BeginWritingResource", "folder.id", in, "resource.info", new ResourceInfo(name, new MIMEType("a/b")), "contains.empty.cmap", true));
		if (t != null)
			admin(fn("writePart", "write.token", wt, "part.name", "thumbnail", "data", t));
		return ((ResourceInfo) admin(fn("doneWritingResource", "write.token", wt))).getResourceId();
	}

	static Vector meta(String u, List k, Object... ids) throws Exception {
		Hashtable p = fn("getMetaData", "resource.ids", new Vector(List.of(ids)));
		if (k != null)
			p.put("inclusion.keys", new Vector(k));
		return (Vector) call(u, u, p);
	}

	@Test
	public void answersEachId() throws Exception {
		byte[] t = {1, 2};
		ObjectId a = res(root, "a", t), b = res(root, "b", null);
		// The unknown key "no" is dropped; the five entries are the id, the status, the
		// last-modified time and the two known keys.
		Vector v = meta("admin", List.of("_name", "_thumbnail", "no"), a, b);
		Hashtable m = (Hashtable) v.get(0);
		assertEquals(5, m.size());
		assertEquals(a, m.get("Resource-Id"));
		assertEquals("Modified", m.get("Status"));
		assertEquals(PrivServer.getPrivServer().getResourceInfo(a).get("_timeResourceModified"), m.get("Last-Modified"));
		assertEquals("a", m.get("_name"));
		assertArrayEquals(t, (byte[]) m.get("_thumbnail"));
		// A resource written without a thumbnail part reports Pending-Thumbnail.
		assertEquals("Pending-Thumbnail", ((Hashtable) v.get(1)).get("Status"));
		// With no inclusion keys, the reply is an empty Vector.
		assertEquals(0, meta("admin", null, a).size());
	}

	@Test
	public void errorsStayPerItem() throws Exception {
		ObjectId p = ((ResourceInfo) admin(fn("createFolder", "folder.id", root, "resource.info", new ResourceInfo("p", null)))).getResourceId();
		ObjectId r = res(p, "r", null), ok = res(root, "ok", null);
		// The empty ACL locks guest out of p, so r's entry carries the 55 error as its status.
		admin(fn("setProjectAclInfo", "folder.id", p, "project.acl.info", new ProjectAclInfo()));
		Vector v = meta("guest", List.of("_name"), r, new ObjectId(), ok);
		assertEquals(55, ((ResioXcp) ((Hashtable) v.get(0)).get("Status")).getCode());
		// An unknown id gets 39 as its status, and the readable resource after it still gets full
		// data.
		assertEquals(39, ((ResioXcp) ((Hashtable) v.get(1)).get("Status")).getCode());
		assertEquals("Modified", ((Hashtable) v.get(2)).get("Status"));
		assertEquals("ok", ((Hashtable) v.get(2)).get("_name"));
	}
}
