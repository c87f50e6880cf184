/*
 * Checks folder browsing: root info, tables of contents, attribute filtering of TOC entries, path
 * lookups and access errors. Setup starts the service with default settings and keeps the root
 * folder id. folder and res create a subfolder or a locked resource and return its id. toc builds
 * a getFolderTOC request with optional extra key/value pairs and unwraps the entries.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

import nlk.base.*;
import nlk.exception.resio.ResioXcp;

public class BrowseTest {
	static ObjectId root;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		root = (ObjectId) admin(fn("getRootFolderId"));
	}

	static ObjectId folder(Object in, String n) throws Exception {
		return ((ResourceInfo) admin(fn("createFolder", "folder.id", in, "resource.info", new ResourceInfo(n, null)))).getResourceId();
	}

	static ObjectId res(Object in, String n) throws Exception {
		return ((LockToken) admin(fn("CreateResourceAndGetLock", "folder.id", in, "resource.info", new ResourceInfo(n, new MIMEType("a/b")), "lock.info", new LockInfo()))).getResourceId();
	}

	static Vector toc(Object f, Object... k) throws Exception {
		Hashtable p = fn("getFolderTOC", "folder.id", f);
		// k holds alternating keys and values; an odd count would index past the end.
		for (int i = 0; i < k.length; i += 2)
			p.put(k[i], k[i + 1]);
		return ((FolderTOCSerialized) admin(p)).getEntries();
	}

	static List names(Vector v) {
		List l = new ArrayList();
		for (Object o : v)
			l.add(((ResourceInfo) o).getName());
		return l;
	}

	static Object info(Object id) throws Exception {
		return admin(fn("getResourceInfo", "resource.id", id));
	}

	@Test
	public void browses() throws Exception {
		// This builds root/a/b/r, so the path check below covers three levels under root.
		ObjectId a = folder(root, "a"), r = res(folder(a, "b"), "r");
		ResourceInfo ri = (ResourceInfo) admin(fn("getRootResourceInfo"));
		assertEquals(root, ri.getResourceId());
		assertEquals("x-nlk-project", ri.getResourceMIMETypeRef().getMajorType());
		// The root's reported size equals its number of TOC entries.
		assertEquals(((FolderTOCSerialized) admin(fn("getRootFolderTOC"))).getEntries().size(), ri.getResourceSize());
		assertEquals(root, ((ResourceInfo) info(root)).getResourceId());
		assertEquals("r", ((ResourceInfo) info(r)).getName());
		// The path starts at the root, named "/", and ends with the resource itself.
		assertEquals(List.of("/", "a", "b", "r"), names((Vector) admin(fn("getResourceInfoPathToResource", "resource.id", r))));
	}

	@Test
	public void keysFilterTheTOC() throws Exception {
		ObjectId f = folder(root, "k");
		// Writing straight into the service's ResourceInfo adds an extra attribute to one entry,
		// which the default key set must leave out.
		PrivServer.getPrivServer().getResourceInfo(res(f, "y")).put("x", "1");
		folder(f, "z");
		Vector n = new Vector(List.of("_name"));
		for (Object o : toc(f))
			assertEquals(new HashSet(ResourceInfo.getPreThumbnailKeys()), ((ResourceInfo) o).getAttributes().keySet());
		for (Object o : toc(f, "inclusion.keys", n))
			assertEquals(Set.of("_name"), ((ResourceInfo) o).getAttributes().keySet());
		for (Object o : toc(f, "exclusion.keys", n)) {
			// For exclusion keys, the expected set is the entry's full getResourceInfo key set
			// minus _name.
			Set k = new HashSet(((ResourceInfo) info(((ResourceInfo) o).getResourceId())).getAttributes().keySet());
			k.remove("_name");
			assertEquals(k, ((ResourceInfo) o).getAttributes().keySet());
		}
	}

	@Test
	public void changesShowAtOnce() throws Exception {
		ObjectId f = folder(root, "c"), x = folder(f, "x");
		assertEquals(List.of("x"), names(toc(f)));
		// A direct put on the cached info does not change the TOC name; setResourceInfo on the
		// next step does, at once.
		PrivServer.getPrivServer().getResourceInfo(x).put("_name", "q");
		assertEquals(List.of("x"), names(toc(f)));
		admin(fn("setResourceInfo", "resource.id", x, "resource.info", new ResourceInfo("z", PrivServer.FOLDER_MIME_TYPE)));
		assertEquals(List.of("z"), names(toc(f)));
		admin(fn("deleteResourceFromFolder", "resource.id", x));
		assertEquals(List.of(), names(toc(f)));
		res(f, "y");
		assertEquals(List.of("y"), names(toc(f)));
	}

	@Test
	public void errors() throws Exception {
		// Passing an empty ACL at creation leaves folder p with no grants at all.
		ObjectId p = ((ResourceInfo) admin(fn("createFolder", "folder.id", root, "resource.info", new ResourceInfo("p", null), "project.acl.info", new ProjectAclInfo()))).getResourceId();
		Hashtable t = fn("getFolderTOC", "folder.id", folder(root, "g"));
		// Guest can read a folder created without an ACL, but not p.
		assertTrue(call("guest", "guest", t) instanceof FolderTOCSerialized);
		t.put("folder.id", p);
		assertEquals(55, ((ResioXcp) call("guest", "guest", t)).getCode());
		admin(fn("getRootFolderTOC"));
		// Admin may read the root TOC, but the bob login is refused with 55.
		assertEquals(55, ((ResioXcp) call("bob", "bob", fn("getRootFolderTOC"))).getCode());
		assertEquals(39, ((ResioXcp) info(new ObjectId())).getCode());
	}
}
