/*
 * Tests copying, moving, renaming and deleting resources and folders, using FolderTest's helpers.
 * Setup creates folders A and B under the root. cm sends copyResource or moveResource as a user,
 * with a target name and an overwrite flag. ren renames through setResourceInfo while keeping the
 * MIME type, and rm deletes as admin.
 */
package nlk.resio;

import static nlk.resio.FolderTest.*;
import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.*;

import nlk.base.*;
import nlk.exception.resio.ResioXcp;

public class ResourceTest {
	static ObjectId root, a, b;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		root = (ObjectId) admin(fn("getRootFolderId"));
		a = id(mk("admin", root, "A"));
		b = id(mk("admin", root, "B"));
	}

	static Object cm(String u, String op, ObjectId s, ObjectId f, String n, boolean o) throws Exception {
		// An empty target name keeps the source's name, as the moves below show.
		return call(u, u, fn(op + "Resource", "src.resource.id", s, "dst.folder.id", f, "dst.resource.info", new ResourceInfo(n, null), "overwrite", o));
	}

	static Object ren(String u, ObjectId id, String n) throws Exception {
		ResourceInfo i = new ResourceInfo(n, ((ResourceInfo) info(id)).getResourceMIMETypeRef());
		return call(u, u, fn("setResourceInfo", "resource.id", id, "resource.info", i));
	}

	static Object rm(ObjectId id) throws Exception { return admin(fn("deleteResourceFromFolder", "resource.id", id)); }

	@Test
	public void copiesMovesRenamesDeletes() throws Exception {
		ObjectId r = put(a, "r", "1");
		long na = toc(a).size(), nb = toc(b).size();
		// Guest lacks the rights to copy into B.
		assertEquals(55, code(cm("guest", "copy", r, b, "c", false)));
		ObjectId c = id(cm("admin", "copy", r, b, "c", false));
		assertEquals("c", toc(b).get(c));
		// The copy has the same part list and contents as the source, under a new id.
		assertEquals(admin(fn("getResourceParts", "resource.id", r)), admin(fn("getResourceParts", "resource.id", c)));
		assertEquals("1cmap1x", part(c, "cmap") + part(c, "x"));
		assertEquals("r", toc(a).get(r));
		// A move keeps the id; B then holds two more entries, the copy and the moved resource, and
		// A one fewer.
		assertEquals(r, id(cm("admin", "move", r, b, "", false)));
		assertEquals(na - 1, size(a));
		assertEquals(nb + 2, size(b));
		assertFalse(toc(a).containsKey(r));
		// A second delete also returns true and leaves B's size unchanged.
		for (int i = 0; i < 2; i++) {
			assertEquals(true, rm(c));
			assertEquals(nb + 1, size(b));
		}
		assertEquals(39, code(info(c)));
		assertNull(part(c, "x"));
		assertFalse(toc(b).containsKey(c));
		assertEquals(true, ren("admin", r, "e"));
		assertEquals("e", toc(b).get(r));
		assertEquals(5, size(r));
		assertEquals("1x", part(r, "x"));
		// A fresh PrivServer confirms that the move, the new name and the deletion were all
		// stored.
		PrivServer s = new PrivServer(settings);
		assertEquals(b, s.getParentId(r));
		assertEquals("e", s.getResourceInfo(r).getName());
		assertNull(s.getResourceInfo(c));
	}

	@Test
	public void overwriteRule() throws Exception {
		ObjectId f = id(mk("admin", root, "O")), x = put(a, "x", "1"), y = put(f, "x", "2");
		// Without overwrite, a copy or move onto an existing name fails and leaves both the target
		// and the source untouched.
		assertTrue(cm("admin", "copy", x, f, "x", false) instanceof ResioXcp);
		assertTrue(cm("admin", "move", x, f, "", false) instanceof ResioXcp);
		assertEquals("2cmap", part(y, "cmap"));
		assertTrue(toc(a).containsKey(x));
		// With overwrite, the copy takes y's id and replaces its parts.
		assertEquals(y, id(cm("admin", "copy", x, f, "x", true)));
		assertEquals("1cmap1x", part(y, "cmap") + part(y, "x"));
		// Writing the name x into A again returns x's existing id.
		assertEquals(x, put(a, "x", "3"));
		// An overwriting move also keeps the target's id, removes the source, and leaves one entry
		// in the folder.
		assertEquals(y, id(cm("admin", "move", x, f, "", true)));
		assertEquals("3x", part(y, "x"));
		assertEquals(39, code(info(x)));
		assertEquals(1, size(f));
	}

	@Test
	public void folderCase() throws Exception {
		ObjectId f = id(mk("admin", root, "F")), r = put(f, "r", "5");
		// Copying a folder copies its resource under a new id, with the same name and part data.
		ObjectId g = id(cm("admin", "copy", f, b, "G", false));
		Hashtable t = toc(g);
		ObjectId r2 = (ObjectId) t.keys().nextElement();
		assertEquals(1, t.size());
		assertNotEquals(r, r2);
		assertEquals("r5x", t.get(r2) + part(r2, "x"));
		assertEquals(55, code(cm("guest", "move", f, a, "", false)));
		assertEquals(f, id(cm("admin", "move", f, a, "", false)));
		assertEquals(true, ren("admin", f, "H"));
		assertEquals("H", toc(a).get(f));
		// Deleting the copied folder also removes the resource inside it and its part file.
		assertEquals(true, rm(g));
		assertEquals(39, code(info(r2)));
		assertNull(part(r2, "x"));
	}
}
