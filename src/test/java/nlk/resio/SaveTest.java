/*
 * Tests resource saving: begin sends a begin request with the resource name and writes any given
 * parts against the returned write token, done resends the same table under its done request, and
 * save chains the two. read, parts, toc and events then check stored bytes, the sorted part map,
 * the root listing and queued event names. Saved resources and events carry across tests, so tests
 * drain events before checking them.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import java.util.regex.*;

import org.junit.*;

import nlk.base.*;

public class SaveTest {
	/**
	 * P is how a TreeMap prints a map of these two parts, with cmap sorted before thumbnail.
	 */
	static final String C = "x-nlk/cmap", J = "image/jpeg", B = "BeginWritingResource", T = "thumbnail", P = "{cmap=" + C + ", thumbnail=" + J + "}";

	@BeforeClass
	public static void setUp() throws Exception {
		start("root.acl.annotate", "admin,bob");
	}

	/**
	 * p is read as triples of part name, MIME type and data, so its length must be a multiple of
	 * three. Writing stops when the begin call returns anything but a WriteToken, and that result
	 * is returned so callers can check its code.
	 */
	static Object begin(String l, String n, Hashtable b, Object... p) throws Exception {
		// putIfAbsent keeps a folder.id the caller already set, as the save into folder f does.
		b.putIfAbsent("folder.id", admin(fn("getRootFolderId")));
		b.put("resource.info", new ResourceInfo(n, new MIMEType(C)));
		Object t = call(l, l, b);
		for (int i = 0; i < p.length && t instanceof WriteToken; i += 3)
			call(l, l, fn("writePart", "write.token", t, "part.name", p[i], "mime.typeStr", p[i + 1], "data", p[i + 2]));
		return t;
	}

	static ResourceInfo done(String l, Hashtable b, Object t) throws Exception {
		// Drops the first five letters of the begin name, so BeginWritingResource becomes
		// doneWritingResource. b must be the table begin used, and all its other keys are sent
		// again.
		b.put("function.name", "done" + ((String) b.get("function.name")).substring(5));
		b.put("write.token", t);
		return (ResourceInfo) call(l, l, b);
	}

	static ResourceInfo save(String l, String n, Hashtable b, Object... p) throws Exception {
		return done(l, b, begin(l, n, b, p));
	}

	static String read(Object id, String part) throws Exception {
		ResourceReader r = (ResourceReader) admin(fn("GetResourceReader", "resource.id", id, "part.name", part));
		return new String((byte[]) admin(fn("readResourceBytes", "token.id", r.getTokenId())));
	}

	static String parts(ResourceInfo ri) throws Exception {
		// Copying into a TreeMap sorts the keys, so the string can be compared with P.
		return new TreeMap((Map) admin(fn("getResourceParts", "resource.id", ri.getResourceId()))).toString();
	}

	static String toc() throws Exception {
		return ((FolderTOCSerialized) admin(fn("getRootFolderTOC"))).getEntries().toString();
	}

	static String events() throws Exception {
		String s = "";
		for (Object e : (Vector) admin(fn("PollForMessages")))
			s += ((Hashtable) e).get("event.name") + " ";
		return s;
	}

	@Test
	public void savesWithParts() throws Exception {
		// Drains events left by earlier tests, so the last check sees only this save.
		events();
		toc();
		Hashtable b = fn(B);
		Object t = begin("admin", "a", b, T, J, "th"), k = ((WriteToken) t).getTokenId(), x = "xhelloy".getBytes();
		// Offset 1, length 3 writes "hel" and offset 4, length 2 writes "lo", giving the 5-byte
		// "hello" checked below.
		admin(fn("writeResourceBytes", "token.id", k, "bytes", x, "offset", 1, "len", 3));
		admin(fn("writeResourceBytes", "token.id", k, "bytes", x, "offset", 4, "len", 2));
		// The pause makes the logged save time at least 50 ms.
		Thread.sleep(50);
		PrintStream out = System.out;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o));
		ResourceInfo ri = done("admin", b, t);
		System.setOut(out);
		// 7 bytes is the 5 written bytes plus the 2-byte thumbnail "th".
		Matcher m = Pattern.compile("Saved /a \\(7 bytes in (\\d+) ms").matcher(o.toString());
		assertTrue(m.find() && Long.parseLong(m.group(1)) >= 50);
		assertEquals(5, ri.getResourceSize());
		assertTrue(ri.get("_timeResourceCreated") != null && ri.get("_timeResourceModified") != null);
		assertEquals("hello", read(ri.getResourceId(), ""));
		assertEquals("th", read(ri.getResourceId(), T));
		assertEquals(P, parts(ri));
		assertTrue(toc().contains("_name=a"));
		assertEquals("added ", events());
	}

	@Test
	public void sameNameKeepsIdReplaceKeepsPreservedId() throws Exception {
		ResourceInfo a = save("admin", "b", fn(B), "cmap", C, "first", T, J, "t");
		ResourceInfo f = (ResourceInfo) admin(fn("createFolder", "folder.id", admin(fn("getRootFolderId")), "resource.info", new ResourceInfo("f", null)));
		// Drains the events from the first save and the folder creation, so only the three saves
		// below are counted.
		events();
		ObjectId id = a.getResourceId();
		// The same name in the same folder keeps the id. parts.to.delete drops the thumbnail,
		// leaving the 3-byte "2nd".
		ResourceInfo b = save("admin", "b", fn(B, "parts.to.delete", new Hashtable(Map.of(T, ""))), "cmap", C, "2nd");
		assertEquals(id, b.getResourceId());
		assertEquals(3, b.getResourceSize());
		assertEquals("2nd", read(id, "cmap"));
		assertEquals("{cmap=" + C + "}", parts(b));
		// The same name in folder f gets a new id.
		assertNotEquals(id, save("admin", "b", fn(B, "folder.id", f.getResourceId())).getResourceId());
		// Replacing under the new name c keeps the preserved id, and the root listing then shows c
		// instead of b.
		assertEquals(id, save("admin", "c", fn("beginReplacingResource", "preserved.id", id), "cmap", C, "3rd!").getResourceId());
		assertEquals("3rd!", read(id, ""));
		assertTrue(toc().contains("_name=c") && !toc().contains("_name=b"));
		assertEquals("modified added replaced ", events());
	}

	@Test
	public void principalPartNeedsWritePermission() throws Exception {
		// Both refused begins return no WriteToken, so no parts are written and only the returned
		// code is checked.
		assertEquals(55, code(begin("bob", "p", fn(B))));
		assertEquals(55, code(begin("guest", "p", fn(B, "save.principal.part", false))));
		assertFalse(toc().contains("_name=p"));
		// With the principal part not saved, bob's save succeeds. Only the thumbnail is written,
		// yet cmap is still listed and reads as empty, with size 0.
		ResourceInfo q = save("bob", "p", fn(B, "save.principal.part", false, "contains.empty.cmap", true), T, J, "t");
		assertEquals(0, q.getResourceSize());
		assertEquals(P, parts(q));
		assertEquals("", read(q.getResourceId(), "cmap"));
	}
}
