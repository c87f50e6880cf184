/*
 * Tests reading a saved resource in pieces through reader tokens. Setup uses SaveTest's helpers
 * and constants to save one resource with a ten-byte cmap, a thumbnail and two html secondary
 * parts. reader asks for a reader under a given version and login. g calls a token function as
 * guest and turns byte replies into strings.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static nlk.resio.SaveTest.*;
import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.*;

import org.junit.*;

import nlk.base.*;

public class ReadTest {
	static ObjectId id;
	static final String R = "readResourceBytes";

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		id = save("admin", "r", fn("BeginWritingResource"), "cmap", C, "0123456789", T, J, "t", "htmltext", "text/html", "h", "htmljpeg", J, "j").getResourceId();
	}

	static Object reader(int v, String l, Object id) throws Exception {
		return call(v, "c", l, l, null, fn("GetResourceReader", "resource.id", id));
	}

	static Object g(String f, ObjectId t, int len) throws Exception {
		Hashtable p = fn(f, "token.id", t);
		// A len of 0 leaves the length out, and the call then returns the rest.
		if (len > 0)
			p.put("len", len);
		Object o = call("guest", "guest", p);
		return o instanceof byte[] ? new String((byte[]) o) : o;
	}

	@Test
	public void readsInPieces() throws Exception {
		ResourceReader r = (ResourceReader) reader(6, "guest", id);
		ObjectId t = r.getTokenId();
		assertEquals(10, r.getLength());
		// Reads continue where the last one stopped: 4 bytes, 4 more, then the remaining 2.
		assertEquals("0123", g(R, t, 4));
		assertEquals("4567", g(R, t, 4));
		assertEquals("89", g(R, t, 0));
		assertEquals(10L, g("getResourceLength", t, 0));
		g("releaseResourceToken", t, 0);
		// Once released, the token no longer answers.
		assertTrue(g("getResourceLength", t, 0) instanceof Throwable);
		assertEquals("t", g(R, ((ResourceReader) r.getSecondaryResourceReaders().get(T)).getTokenId(), 0));
		assertEquals(55, code(reader(6, "bob", id)));
		assertEquals(39, code(reader(6, "guest", new ObjectId())));
	}

	@Test
	public void htmlReadersAfterVersion5() throws Exception {
		// Version 5 readers offer only the thumbnail secondary reader; the html readers appear
		// from version 6.
		for (int v = 5; v < 7; v++)
			assertEquals(v < 6 ? "[thumbnail]" : "[htmljpeg, htmltext, thumbnail]", new TreeSet(((ResourceReader) reader(v, "guest", id)).getSecondaryResourceReaders().keySet()).toString());
	}

	@Test
	public void readsUrlWithoutCheck() throws Exception {
		Path f = Files.writeString(Files.createTempFile("u", ""), "url!");
		// With a file URL as the id, the file is read without an ACL check, so even a login
		// refused above can read it.
		ResourceReader r = (ResourceReader) reader(6, "bob", new ObjectId(f.toUri().toString()));
		assertEquals(4, r.getLength());
		assertEquals("url!", g(R, r.getTokenId(), 0));
	}
}
