/*
 * Exercises per-folder access lists through the service, with one LDAP user, lu, served by an
 * in-memory directory alongside the local accounts. Setup starts the directory on a loopback port,
 * starts the service with both authentication modes pointed at it, and keeps the root folder id.
 * The helpers turn compact "permission:login" specs into ProjectAclInfo objects and wrap them into
 * request tables. They also send requests under a chosen protocol version and login, so each test
 * can set an ACL and then check what each login and client version gets back.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.util.*;

import org.junit.*;

import com.unboundid.ldap.listener.*;

import nlk.acl.directory.UserPrincipal;
import nlk.base.*;

public class AclTest {
	static final String M = "authentication.modes", G = "getProjectAclInfo", S = "setProjectAclInfo";
	static InMemoryDirectoryServer ds;
	static ObjectId root;

	@BeforeClass
	public static void up() throws Exception {
		var c = new InMemoryDirectoryServerConfig("uid=lu,dc=x");
		// With schema checking off, the user entry needs no object class beyond top.
		c.setSchema(null);
		// Port 0 lets the system pick a free port, which is read back for the ldap.url setting.
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("l", java.net.InetAddress.getLoopbackAddress(), 0, null));
		ds = new InMemoryDirectoryServer(c);
		ds.add("dn: uid=lu,dc=x", "objectClass: top", "userPassword: lu", "uid: lu");
		ds.startListening();
		// ldap.user.dn is a pattern with a {0} slot for the login; it fits the single entry added
		// above.
		start(M, "local,ldap", "ldap.url", "ldap://127.0.0.1:" + ds.getListenPort(), "ldap.user.dn", "uid={0},dc=x");
		root = (ObjectId) admin(fn("getRootFolderId"));
	}

	@AfterClass
	public static void down() {
		ds.shutDown(true);
	}

	// "permission:login ...", lu an LDAP user
	static ProjectAclInfo acl(String spec) {
		var a = new ProjectAclInfo();
		for (String s : spec.split(" ")) {
			// A token such as read:bob splits into k[0] = "read" and k[1] = "bob".
			String[] k = s.split(":");
			a.addPrincipal(k[0], new UserPrincipal(k[1], null, null, k[1].equals("lu")));
		}
		return a;
	}

	/**
	 * Every spec writes the same key, so only the last one takes effect; with no spec, the request
	 * carries no ACL.
	 */
	static Hashtable q(String f, ObjectId id, String... spec) {
		Hashtable h = fn(f, "folder.id", id);
		for (String s : spec)
			h.put("project.acl.info", acl(s));
		return h;
	}

	static ObjectId folder(ObjectId p, String... spec) throws Exception {
		Hashtable h = q("createFolder", p, spec);
		// A fresh ObjectId's string serves as the name, so repeated calls never clash on a folder
		// name.
		h.put("resource.info", new ResourceInfo("" + new ObjectId(), null));
		return ((ResourceInfo) admin(h)).getResourceId();
	}

	/**
	 * Each account string becomes a two-element [login, password] Vector; the login doubles as the
	 * password and the client id is "c".
	 */
	static Object v(int ver, String l, Hashtable h, String... a) throws Exception {
		Vector v = new Vector();
		for (String s : a)
			v.add(new Vector(List.of(s.split(":"))));
		return call(ver, "c", l, l, v, h);
	}

	static void same(String spec, Object a) {
		assertEquals(acl(spec).toString(), a.toString());
	}

	@Test
	public void setAndGet() throws Exception {
		ObjectId f = folder(root);
		admin(q(S, f, "admin:admin read:bob"));
		assertTrue(v(6, "bob", q("getFolderTOC", f)) instanceof FolderTOCSerialized);
		// The read grant allows the TOC, but reading or writing the ACL and asking for effective
		// permissions are all refused with 55.
		for (String n : new String[] {G, S, "getProjectACL", "getEffectivePermissions"})
			assertEquals(55, code(v(6, "bob", q(n, f, "admin:bob"))));
		same("admin:admin read:bob", admin(q(G, f)));
		// Swapping read for annotate takes effect on the next call, and the TOC is refused.
		admin(q(S, f, "admin:admin annotate:bob"));
		assertEquals(55, code(v(6, "bob", q("getFolderTOC", f))));
	}

	@Test
	public void inheritance() throws Exception {
		String a = "admin:admin add_folder:admin read:bob";
		// s is created without an ACL of its own, so the test expects it to report f as the
		// defining folder.
		ObjectId f = folder(root, a), s = folder(f);
		var pa = (ProjectACL) ((ServiceResponse) admin(q("getProjectACL", s))).getReturnValue();
		assertEquals(f, pa.getDefiningFolderId());
		same(a, pa.getProjectAclInfo());
		// For a new folder under s, the admin login holds add_folder and admin; the read grant
		// belongs to another login.
		var e = (EffectivePermissions) admin(q("getEffectivePermissionsForNewFolder", s));
		assertEquals(List.of("add_folder", "admin"), e._permissions);
		same(a, e._projectAclInfo);
		// An ACL passed with the request is used in place of the stored one, so admin then holds
		// only annotate.
		e = (EffectivePermissions) admin(q("getEffectivePermissions", s, "annotate:admin"));
		assertEquals(List.of("annotate"), e._permissions);
	}

	@Test
	public void firstPair() throws Exception {
		ObjectId f = folder(root, "admin:admin admin:bob");
		assertEquals("bob", ((ServiceResponse) v(6, "bob", q("getProjectACL", f), "admin:admin")).getPrincipal().getName());
		// The reply names bob because admin:x has a wrong password and guest has no entry in f's
		// ACL, so the first matching pair wins over the later admin pair.
		Object r = v(6, null, q("getProjectACL", f), "admin:x", "guest:guest", "bob:bob", "admin:admin");
		assertEquals("bob", ((ServiceResponse) r).getPrincipal().getName());
	}

	@Test
	public void oldClients() throws Exception {
		ObjectId g = folder(root, "admin:admin admin:lu read:lu read:bob"), h = folder(root, "admin:lu");
		// Version 4 replies drop the LDAP entries, so the lu grants are missing from g's ACL.
		same("admin:admin read:bob", v(4, "admin", q(G, g)));
		// h's only admin is the LDAP user, so a version 4 request by that user is refused with 58.
		assertEquals(58, code(v(4, "lu", q(G, h))));
		// A version 4 write replaces only the local entries; the hidden LDAP grants survive, as
		// the next line shows.
		v(4, "admin", q(S, g, "admin:admin annotate:bob"));
		same("admin:admin admin:lu read:lu annotate:bob", admin(q(G, g)));
		var p = PrivServer.getAppSettings();
		// With LDAP as the only mode, version 4 requests fail with 58 while version 5 succeeds.
		p.setProperty(M, "ldap");
		try {
			assertEquals(58, code(v(4, "lu", q(G, g))));
			assertTrue(v(5, "lu", q(G, g)) instanceof ProjectAclInfo);
			for (String n : new String[] {"getDefaultProjectAclInfo", "getEffectivePermissions"})
				assertEquals(58, code(v(4, null, q(n, root))));
		} finally {
			// The settings object is shared by the whole class, so both modes are restored even
			// when an assertion fails.
			p.setProperty(M, "local,ldap");
		}
	}
}
