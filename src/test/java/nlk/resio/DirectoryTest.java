/*
 * Tests authentication and principal lookup against the local accounts and an in-memory LDAP
 * directory holding two users, one in a nested unit. Setup loads the directory, starts it on a
 * free loopback port and points the service at it. modes switches the live authentication.modes
 * setting, so each test sets it first. auth, find and named send authenticateUser, getPrincipals
 * and getPrincipal requests; the checks compare principals' string forms and error codes.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.*;
import nlk.acl.directory.*;
import nlk.base.*;

public class DirectoryTest {
	static InMemoryDirectoryServer ds;

	@BeforeClass
	public static void setUp() throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("dc=t");
		// Schema checking is off, so the bare container entries and user entries are accepted as
		// given.
		c.setSchema(null);
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("l", InetAddress.getLoopbackAddress(), 0, null));
		ds = new InMemoryDirectoryServer(c);
		// Blank lines separate LDIF entries: the base, ou=u, and ou=x beneath it.
		ds.addEntries("dn: dc=t", "", "dn: ou=u,dc=t", "", "dn: ou=x,ou=u,dc=t");
		for (String u : new String[] {"carol,Carol Jones,", "dave,David Smith,ou=x,"}) {
			// Each spec is uid, full name and an extra RDN prefix; a limit of 3 keeps the empty
			// third field, so one user lands directly in ou=u and the spec ending in "ou=x," gives
			// uid=...,ou=x,ou=u,dc=t.
			String[] a = u.split(",", 3);
			ds.add("dn: uid=" + a[0] + "," + a[2] + "ou=u,dc=t", "objectClass: top", "uid: " + a[0], "cn: " + a[1], "mail: " + a[0] + "@t.org", "userPassword: pw" + a[0]);
		}
		ds.startListening();
		// The DN pattern fits only entries directly under ou=u, while searches start at ou=u,
		// which the nested user's lookup below relies on.
		start("ldap.url", "ldap://127.0.0.1:" + ds.getListenPort(), "ldap.user.dn", "uid={0},ou=u,dc=t", "ldap.search.base", "ou=u,dc=t");
	}

	@AfterClass
	public static void tearDown() {
		ds.shutDown(true);
	}

	static void modes(String m) {
		PrivServer.getAppSettings().setProperty("authentication.modes", m);
	}

	/**
	 * Pairs the strings two by two into [login, password] Vectors; an odd count throws.
	 */
	static Vector pairs(String... s) {
		Vector v = new Vector();
		for (int i = 0; i < s.length; i += 2) {
			Vector p = new Vector();
			p.add(s[i]);
			p.add(s[i + 1]);
			v.add(p);
		}
		return v;
	}

	static Object auth(String l, String p, Vector accounts) throws Exception {
		// The request has no login of its own; the credentials under check travel in the
		// parameters, and accounts carries the pair list.
		return call(6, "c", null, null, accounts, fn("authenticateUser", "account", l, "password", p));
	}

	static Object find(String l, String p, String a, String v) throws Exception {
		return call(l, p, fn("getPrincipals", "search.filter", new SearchFilter(a, v)));
	}

	static Object named(String l, String p, String name) throws Exception {
		return call(l, p, fn("getPrincipal", "user.friendly.name", name));
	}

	@Test
	public void localAccounts() throws Exception {
		modes("local");
		assertEquals("local:bob (Bob Smith)", "" + auth("admin", "x", pairs("guest", "guest", "bob", "bob", "admin", "admin")));
		assertEquals(57, code(auth("guest", "guest", pairs("bob", "x"))));
		// The friendly-name lookup ignores case, so GUEST finds the guest account.
		assertEquals("guest@localhost", ((UserPrincipal) call(6, "c", "bob", "x", pairs("bob", "bob"), fn("getPrincipal", "user.friendly.name", "GUEST"))).getEmail());
		assertEquals(55, code(named("bob", "x", "Guest")));
		// getPrincipal needs the whole friendly name, so a surname alone gets 63, while
		// getPrincipals below matches part of a value regardless of case.
		assertEquals(63, code(named("bob", "bob", "Smith")));
		assertEquals("[local:bob (Bob Smith)]", "" + find("bob", "bob", "friendly.name", "SMITH"));
		assertEquals(3, ((Vector) find("bob", "bob", "email", "@localhost")).size());
		assertEquals("[local:guest (Guest)]", "" + find("bob", "bob", "login", "u"));
		// Even with an empty filter value, a wrong password is refused with 55.
		assertEquals(55, code(find("bob", "x", "login", "")));
		// Without a login, getSearchFilterInfo lists the three searchable attributes in this
		// order.
		assertEquals("login,friendly.name,email", call(null, null, fn("getSearchFilterInfo")).toString());
	}

	@Test
	public void ldapDirectory() throws Exception {
		modes("ldap");
		// In LDAP-only mode, a directory user binds with its own password, and the local admin
		// account is refused with 57.
		UserPrincipal carol = (UserPrincipal) auth("carol", "pwcarol", null);
		assertEquals("ldap:carol (Carol Jones) carol@t.org", carol + " " + carol.getEmail());
		assertEquals(57, code(auth("carol", "x", null)));
		assertEquals(57, code(auth("admin", "admin", null)));
		assertEquals(carol, named("carol", "pwcarol", "CAROL jones"));
		assertEquals("[ldap:dave (David Smith)]", "" + find("carol", "pwcarol", "email", "DAVE@"));
		modes("local,ldap");
		// With both modes on, local matches are listed before directory ones.
		assertEquals("[local:guest (Guest), ldap:dave (David Smith)]", "" + find("bob", "bob", "login", "e"));
		ProjectAclInfo acl = new ProjectAclInfo();
		acl.addPrincipal("admin", Authentication.getLocalPrincipal("admin"));
		acl.addPrincipal("read", carol);
		ObjectId root = (ObjectId) admin(fn("getRootFolderId"));
		ObjectId f = ((ResourceInfo) admin(fn("createFolder", "folder.id", root, "resource.info", new ResourceInfo("f", new MIMEType("x-nlk-project/f")), "project.acl.info", acl))).getResourceId();
		assertEquals(1, ((ProjectAclInfo) admin(fn("getProjectAclInfo", "folder.id", f))).getNumberOfLDAPPrincipals());
		assertFalse(call("carol", "pwcarol", fn("getFolderTOC", "folder.id", f)) instanceof Throwable);
		// Dropping LDAP mode takes effect at once: the directory user loses folder access and
		// login, and searches no longer reach the directory.
		modes("local");
		assertEquals(55, code(call("carol", "pwcarol", fn("getFolderTOC", "folder.id", f))));
		assertEquals(57, code(auth("carol", "pwcarol", null)));
		assertEquals("[]", "" + find("bob", "bob", "email", "t.org"));
	}
}
