/*
 * Covers folder creation, recursive deletion, permission rules and name clashes. mk creates a
 * folder as a given user, optionally with an ACL granting the bob login the listed permissions,
 * and returns the raw reply so callers can check either a ResourceInfo or an error code. put
 * writes a two-part resource, part reads a part's file straight from disk, and toc maps entry ids
 * to names. PrivServer instances built from the shared settings check what was stored.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.*;

import nlk.base.*;
import nlk.exception.resio.ResioXcp;

public class FolderTest {
	static ObjectId root;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		root = (ObjectId) admin(fn("getRootFolderId"));
	}

	static Object mk(String u, ObjectId f, String n, String... bobHolds) throws Exception {
		Hashtable p = fn("createFolder", "folder.id", f, "resource.info", new ResourceInfo(n, null));
		ProjectAclInfo a = new ProjectAclInfo();
		for (String k : bobHolds)
			a.addPrincipal(k, Authentication.getNamedPrincipal("bob"));
		// With no permissions listed, no ACL is sent and the folder has none of its own.
		if (bobHolds.length > 0)
			p.put("project.acl.info", a);
		// The login doubles as the password.
		return call(u, u, p);
	}

	static ObjectId put(ObjectId f, String n, String d) throws Exception {
		Object t = admin(fn("BeginWritingResource", "folder.id", f, "resource.info", new ResourceInfo(n, new MIMEType("a/b"))));
		for (String p : new String[] {"cmap", "x"})
			admin(fn("writePart", "write.token", t, "part.name", p, "data", d + p));
		return id(admin(fn("doneWritingResource", "write.token", t)));
	}

	static String part(ObjectId id, String p) throws Exception {
		File f = PrivServer.getPrivServer().getPartFile(id, p);
		// A null result means the part file no longer exists.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	static ObjectId id(Object o) { return ((ResourceInfo) o).getResourceId(); }

	static Object info(ObjectId id) throws Exception { return admin(fn("getResourceInfo", "resource.id", id)); }

	static long size(ObjectId id) throws Exception { return ((ResourceInfo) info(id)).getResourceSize(); }

	static Hashtable toc(ObjectId f) throws Exception {
		Hashtable t = new Hashtable();
		for (Object o : ((FolderTOCSerialized) admin(fn("getFolderTOC", "folder.id", f))).getEntries())
			t.put(id(o), ((ResourceInfo) o).getName());
		return t;
	}

	static Object del(String u, ObjectId id) throws Exception { return call(u, u, fn("deleteFolder", "resource.id", id)); }

	@Test
	public void createsAndDeletesFolders() throws Exception {
		ObjectId k = id(mk("admin", root, "K", "read"));
		long n = toc(root).size();
		ResourceInfo f = (ResourceInfo) mk("admin", root, "F");
		assertEquals("x-nlk-project", f.getResourceMIMETypeRef().getMajorType());
		assertEquals(0, f.getResourceSize());
		assertEquals(n + 1, size(root));
		assertEquals("F", toc(root).get(id(f)));
		ObjectId g = id(mk("admin", id(f), "G")), r = put(g, "r", "");
		// A second delete of the same folder also returns true and leaves the root's size at its
		// earlier count.
		for (int i = 0; i < 2; i++) {
			assertEquals(true, del("admin", id(f)));
			assertEquals(n, size(root));
		}
		// Deleting F also removed its subfolder, the resource inside it and that resource's part
		// files.
		for (ObjectId i : new ObjectId[] {id(f), g, r})
			assertEquals(39, code(info(i)));
		assertNull(part(r, "x"));
		assertFalse(toc(root).containsKey(id(f)));
		// A fresh PrivServer reads the stored state: g is gone, the root size is back, and the
		// earlier folder's ACL is kept.
		PrivServer s = new PrivServer(settings);
		assertNull(s.getResourceInfo(g));
		assertEquals(n, s.getResourceInfo(root).getResourceSize());
		assertTrue(s.getProjectAclInfo(k).hasPermission(Authentication.getNamedPrincipal("bob"), "read"));
	}

	@Test
	public void permissionRule() throws Exception {
		// Without add_folder on the root, a plain user cannot create folders there.
		assertEquals(55, code(mk("bob", root, "X")));
		ObjectId p = id(mk("admin", root, "P", "add_folder"));
		// add_folder on P lets the user create Q, whose ACL grants only admin, and Q2, which has
		// none of its own.
		ObjectId q = id(mk("bob", p, "Q", "admin")), q2 = id(mk("bob", p, "Q2"));
		id(mk("bob", q2, "S"));
		// Inside Q2 the user could add a folder, but in Q, where admin is the only grant, adding
		// is refused.
		assertEquals(55, code(mk("bob", q, "S")));
		// Deleting is refused in Q2 but allowed in Q, where the user holds admin.
		assertEquals(55, code(del("bob", q2)));
		assertEquals(true, del("bob", q));
		assertEquals(true, del("admin", p));
	}

	@Test
	public void sameNameRefused() throws Exception {
		ObjectId d = id(mk("admin", root, "D"));
		long n = size(root);
		// A second D under the root is refused and the root's size is unchanged, yet D may hold a
		// child named D.
		assertTrue(mk("admin", root, "D") instanceof ResioXcp);
		assertEquals(n, size(root));
		id(mk("admin", d, "D"));
	}
}
