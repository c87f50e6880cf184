/*
 * Tests mailing account passwords to a folder's administrator through a GreenMail SMTP server on a
 * free loopback port. Setup points mail.smtp.port at that server and creates a folder whose ACL
 * names one local admin and one reader. ask sends the request with no login, optionally adding the
 * address to mail.
 */
package nlk.resio;

import static nlk.resio.Requests.*;
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.*;
import jakarta.mail.internet.MimeMessage;
import nlk.base.*;
import nlk.exception.resio.ResioXcp;

public class PasswordMailTest {
	static GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
	static ObjectId root, f;

	@BeforeClass
	public static void setUp() throws Exception {
		mail.start();
		start("mail.smtp.port", "" + mail.getSmtp().getPort());
		root = (ObjectId) admin(fn("getRootFolderId"));
		ProjectAclInfo acl = new ProjectAclInfo();
		acl.addPrincipal("admin", Authentication.getLocalPrincipal("bob"));
		acl.addPrincipal("read", Authentication.getLocalPrincipal("guest"));
		f = ((ResourceInfo) admin(fn("createFolder", "folder.id", root, "resource.info", new ResourceInfo("f", new MIMEType("x-nlk-project/f")), "project.acl.info", acl))).getResourceId();
	}

	@AfterClass
	public static void tearDown() {
		mail.stop();
	}

	static Object ask(ObjectId folder, String email) throws Exception {
		Hashtable p = fn("request.passwords.via.email", "folder.id", folder);
		if (email != null)
			p.put("account.manager.info.string", email);
		return call(null, null, p);
	}

	@Test
	public void mailsPasswordsToTheFolderAdmin() throws Exception {
		// The mailboxes are emptied first so message counts see only this test's mail.
		mail.purgeEmailFromAllMailboxes();
		Hashtable sent = (Hashtable) ask(f, "Bob@localhost");
		// The reply names the recipient and the ACL's accounts; the text is lower-cased because
		// the address is given in mixed case.
		assertEquals("bob@localhost [guest, bob]", (sent.get("to") + " " + sent.get("accounts")).toLowerCase());
		MimeMessage[] m = mail.getReceivedMessages();
		assertEquals(1, m.length);
		assertEquals("bob@localhost", m[0].getAllRecipients()[0].toString().toLowerCase());
		String body = GreenMailUtil.getBody(m[0]);
		// The body lists each ACL account with its password and leaves out the admin account,
		// which is not in the ACL.
		assertTrue(body.contains("guest: guest") && body.contains("bob: bob") && !body.contains("admin"));
	}

	@Test
	public void refusesOtherAddresses() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		// Three requests are refused: an address that does not belong to the folder's admin, the
		// root folder, and a request with no address; none of them sends mail.
		for (Object[] c : new Object[][] {{f, "admin@localhost"}, {root, "bob@localhost"}, {root, null}})
			assertTrue(ask((ObjectId) c[0], (String) c[1]) instanceof ResioXcp);
		assertEquals(0, mail.getReceivedMessages().length);
	}
}
