/*
 * Holds one principal list per permission key, created empty by the constructor, so every key in
 * PERMISSION_KEYS always has a list. Membership is exact: holding admin does not imply read. For
 * clients older than ResourceService.LDAP_VERSION_1, cleansePermissionsKeys strips LDAP principals
 * from a list. When such a client writes a list back, keepLDAPPrincipals restores the stored LDAP
 * principals, so old clients cannot erase LDAP grants.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.directory.UserPrincipal;
import nlk.resio.ResourceService;

/**
 * A folder's access list: for each permission key, the principals that hold it.
 **/
public class ProjectAclInfo implements Serializable, Cloneable {
	public static final String[] PERMISSION_KEYS = {"read", "annotate", "add_modify_delete_resources", "add_folder", "modify_delete_folder", "admin"};

	private Hashtable _permissions = new Hashtable();

	public ProjectAclInfo() {
		for (int i = 0; i < PERMISSION_KEYS.length; i++)
			_permissions.put(PERMISSION_KEYS[i], new Vector());
	}

	/**
	 * the principals that hold a permission
	 */
	public Vector getPrincipals(String permission) {
		// Null for a key outside PERMISSION_KEYS; callers that use the returned list need one of
		// those keys.
		return (Vector) _permissions.get(permission);
	}

	public void addPrincipal(String permission, UserPrincipal principal) {
		// Keeps each list free of duplicates, as UserPrincipal.equals defines them.
		if (!getPrincipals(permission).contains(principal))
			getPrincipals(permission).addElement(principal);
	}

	public boolean hasPermission(UserPrincipal principal, String permission) {
		return getPrincipals(permission).contains(principal);
	}

	public int getNumberOfAdminPrincipals() {
		return getPrincipals("admin").size();
	}

	public int getNumberOfLDAPPrincipals() {
		return getLDAPPrincipals().size();
	}

	/**
	 * the LDAP principals named under any permission, each once
	 */
	private Vector getLDAPPrincipals() {
		Vector ldap = new Vector();
		for (Enumeration e = _permissions.elements(); e.hasMoreElements();) {
			for (Enumeration p = ((Vector) e.nextElement()).elements(); p.hasMoreElements();) {
				UserPrincipal principal = (UserPrincipal) p.nextElement();
				// A principal listed under several keys is counted once, so an LDAP user with both
				// read and admin adds 1 to getNumberOfLDAPPrincipals.
				if (principal.isLDAP() && !ldap.contains(principal))
					ldap.addElement(principal);
			}
		}
		return ldap;
	}

	/**
	 * clients older than LDAP_VERSION_1 cannot show LDAP principals: drop them
	 */
	public void cleansePermissionsKeys(int clientVersion) {
		if (clientVersion >= ResourceService.LDAP_VERSION_1)
			return;
		// The LDAP principals are collected first and then removed from every list; the removal
		// changes this object in place.
		Vector ldap = getLDAPPrincipals();
		for (Enumeration e = _permissions.elements(); e.hasMoreElements();)
			((Vector) e.nextElement()).removeAll(ldap);
	}

	/**
	 * add the LDAP principals of another access list, under the same permissions
	 */
	public void keepLDAPPrincipals(ProjectAclInfo other) {
		for (int i = 0; i < PERMISSION_KEYS.length; i++) {
			for (Enumeration p = other.getPrincipals(PERMISSION_KEYS[i]).elements(); p.hasMoreElements();) {
				UserPrincipal principal = (UserPrincipal) p.nextElement();
				// addPrincipal skips principals already present, so merging into a list that still
				// holds them adds nothing twice.
				if (principal.isLDAP())
					addPrincipal(PERMISSION_KEYS[i], principal);
			}
		}
	}

	public Object clone() {
		// Builds new lists for each key, but the principals in them are shared with this object.
		// Only the PERMISSION_KEYS lists are copied.
		ProjectAclInfo copy = new ProjectAclInfo();
		for (int i = 0; i < PERMISSION_KEYS.length; i++)
			copy.getPrincipals(PERMISSION_KEYS[i]).addAll(getPrincipals(PERMISSION_KEYS[i]));
		return copy;
	}

	public String toString() {
		return _permissions.toString();
	}
}
