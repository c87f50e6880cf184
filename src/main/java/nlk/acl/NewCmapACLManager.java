/*
 * Decides which of a caller's several (login, password) pairs may act on a folder. checkPermission
 * fetches the access list in force through PrivServer, authenticates every pair through
 * getPrincipals, and returns the first principal, in pair order, that the list names under the
 * permission. checkAdministrator is that same check for "admin". Pairs that fail to authenticate
 * are dropped without error, so only the final code 55 reports a refusal.
 */
package nlk.acl;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.UserPrincipal;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

/**
 * Permission checks against the access list in force on a folder.
 **/
public class NewCmapACLManager {
	/**
	 * the principal of the first (login, password) pair that authenticates and holds the permission
	 */
	public static Principal checkPermission(Vector accountsPasswords, String permission, ObjectId folderId) throws ResioXcp {
		// The list in force may be inherited from an ancestor folder. The permission must be one
		// of ProjectAclInfo.PERMISSION_KEYS, since those are the only keys it holds lists for.
		ProjectAclInfo projectAclInfo = PrivServer.getPrivServer().getProjectAclInfo(folderId);
		for (Enumeration e = getPrincipals(accountsPasswords).elements(); e.hasMoreElements();) {
			UserPrincipal principal = (UserPrincipal) e.nextElement();
			if (projectAclInfo.hasPermission(principal, permission))
				return principal;
		}
		// Also reached when accountsPasswords is null or empty, or when no pair authenticates.
		throw new ResioXcp(55, new AccessDeniedXcp());
	}

	public static Principal checkAdministrator(Vector accountsPasswords, ObjectId folderId) throws ResioXcp {
		return checkPermission(accountsPasswords, "admin", folderId);
	}

	/**
	 * the principals of the (login, password) pairs that authenticate, in order
	 */
	public static Vector getPrincipals(Vector accountsPasswords) {
		Vector principals = new Vector();
		if (accountsPasswords == null)
			return principals;
		for (Enumeration e = accountsPasswords.elements(); e.hasMoreElements();) {
			// Each element is itself a Vector, with the login at index 0 and the password at index
			// 1.
			Vector pair = (Vector) e.nextElement();
			try {
				// A failed authentication throws ResioXcp and that pair is skipped, so one bad
				// pair does not spoil the others.
				principals.addElement(Authentication.authenticateUser((String) pair.elementAt(0), (String) pair.elementAt(1)));
			} catch (ResioXcp rx) {
			}
		}
		return principals;
	}
}
