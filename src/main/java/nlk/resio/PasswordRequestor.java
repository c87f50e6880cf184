/*
 * Checks that the given e-mail address belongs to a local administrator of the folder's list in
 * force. It then mails the passwords of every local account named anywhere in that list to that
 * address. It returns which accounts were included, without their passwords.
 */
package nlk.resio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import nlk.acl.directory.UserPrincipal;
import nlk.base.AccountManagerInfo;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Sends the passwords of the local accounts named in a folder's access list to an administrator of it.
 **/
public class PasswordRequestor {
	public static Hashtable requestPasswordsViaEmail(ObjectId folderId, AccountManagerInfo accountManagerInfo) throws ResioXcp {
		String email = accountManagerInfo.getEmail();
		ProjectAclInfo projectAclInfo = PrivServer.getPrivServer().getProjectAclInfo(folderId);
		boolean isAdmin = false;
		for (Enumeration e = projectAclInfo.getPrincipals("admin").elements(); e.hasMoreElements();) {
			// Each admin is looked up again by login among the local accounts, so the e-mail
			// compared is the one in the settings; the comparison ignores case.
			UserPrincipal admin = Authentication.getLocalPrincipal(((UserPrincipal) e.nextElement()).getName());
			isAdmin |= (admin != null && admin.getEmail() != null && admin.getEmail().equalsIgnoreCase(email));
		}
		// A null address matches nobody, so it also ends here with 64.
		if (!isAdmin)
			throw new ResioXcp(64, "no local administrator of this folder has the e-mail " + email);

		Hashtable passwords = Authentication.getLocalPasswords();
		Vector accounts = new Vector();
		StringBuffer text = new StringBuffer("The accounts of " + ProjectManager.findPathnameNoXcp(folderId) + ":\n");
		for (int i = 0; i < ProjectAclInfo.PERMISSION_KEYS.length; i++) {
			for (Enumeration e = projectAclInfo.getPrincipals(ProjectAclInfo.PERMISSION_KEYS[i]).elements(); e.hasMoreElements();) {
				UserPrincipal principal = (UserPrincipal) e.nextElement();
				// LDAP principals and accounts without a settings entry are skipped; an account
				// named under several keys is listed once.
				if (!principal.isLDAP() && passwords.get(principal.getName()) != null && !accounts.contains(principal.getName())) {
					accounts.addElement(principal.getName());
					text.append(principal.getName()).append(": ").append(passwords.get(principal.getName())).append("\n");
				}
			}
		}
		try {
			// The mail session is configured from the server settings; setFrom with no argument
			// takes the sender from those session properties.
			MimeMessage message = new MimeMessage(Session.getInstance(PrivServer.getAppSettings()));
			message.setFrom();
			message.setRecipients(Message.RecipientType.TO, email);
			message.setSubject("Passwords of " + ProjectManager.findPathnameNoXcp(folderId));
			message.setText(text.toString());
			Transport.send(message);
		} catch (MessagingException me) {
			// A sending failure raises 64; the returned table is built only after the mail has
			// gone.
			throw new ResioXcp(64, me);
		}
		Hashtable sent = new Hashtable();
		sent.put("to", email);
		sent.put("accounts", accounts);
		// The keys are "to" (the address) and "accounts" (the login names included in the mail).
		return sent;
	}
}
