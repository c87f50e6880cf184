/*
 * Authenticates logins and looks up user principals, reading the server settings on every call.
 * authentication.modes lists the enabled modes, account.<login> entries define local accounts, and
 * ldap.* entries describe the directory. authenticateUser tries the local accounts first and then
 * an LDAP bind. getPrincipals authenticates the caller, then searches local accounts and the
 * directory in that order and concatenates the results. Each call opens its own LDAP context and
 * closes it in a finally block.
 */
package nlk.base;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.acl.directory.UserPrincipal;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

/**
 * Users: the local accounts of the settings and, when the "ldap" mode is on, the LDAP directory.
 **/
public class Authentication {
	public static final String AUTHENTICATION_LOCAL = "local";
	public static final String AUTHENTICATION_LDAP = "ldap";

	private static Properties settings() {
		return PrivServer.getAppSettings();
	}

	private static Vector getModes() {
		Vector modes = new Vector();
		// Defaults to local alone; "local, ldap" gives [local, ldap] because each name is trimmed.
		String[] m = settings().getProperty("authentication.modes", AUTHENTICATION_LOCAL).split(",");
		for (int i = 0; i < m.length; i++)
			modes.addElement(m[i].trim());
		return modes;
	}

	public static boolean modeSupported(String mode) {
		return getModes().contains(mode);
	}

	public static boolean onlyModeSupported(String mode) {
		Vector modes = getModes();
		// With "local,ldap" this is false for local: the mode must be the only one enabled.
		return modes.size() == 1 && modes.contains(mode);
	}

	/**
	 * the local accounts' passwords by login (account.<login>=<password>,<friendly name>,<email>)
	 */
	public static Hashtable getLocalPasswords() {
		Hashtable passwords = new Hashtable();
		for (Enumeration e = settings().propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// The password is the text before the first comma, so "pw,Ann B" gives "pw".
			if (key.startsWith("account."))
				passwords.put(key.substring(8), settings().getProperty(key).split(",")[0]);
		}
		return passwords;
	}

	/**
	 * the principal of a local account, or null
	 */
	public static UserPrincipal getLocalPrincipal(String login) {
		String account = settings().getProperty("account." + login);
		if (account == null)
			return null;
		// The limit of 3 keeps any further commas inside the third field. Without a friendly name
		// the login stands in, and without a third field the e-mail is null.
		String[] a = account.split(",", 3);
		return new UserPrincipal(login, (a.length > 1 ? a[1].trim() : login), (a.length > 2 ? a[2].trim() : null), false);
	}

	/**
	 * the principal a login names in the settings: its local account, else an LDAP user
	 */
	public static UserPrincipal getNamedPrincipal(String login) {
		UserPrincipal principal = getLocalPrincipal(login);
		// A login with no local account is taken to be an LDAP user, without asking the directory.
		return (principal != null ? principal : new UserPrincipal(login, login, null, true));
	}

	public static Principal authenticateUser(String login, String password) throws ResioXcp {
		// A null login or password skips both checks and ends in code 55.
		if (login != null && password != null) {
			// A local password match wins even when LDAP is also enabled.
			if (modeSupported(AUTHENTICATION_LOCAL) && password.equals(getLocalPasswords().get(login)))
				return getLocalPrincipal(login);
			// An empty password is never sent to the directory, because a simple bind with an
			// empty password is an unauthenticated bind rather than a check of the password.
			if (modeSupported(AUTHENTICATION_LDAP) && password.length() > 0) {
				try {
					DirContext ctx = getLDAPContext(getUserDN(login), password);
					try {
						// The entry is read through the user's own bound context, so the returned
						// principal's fields come from the directory entry.
						return getLDAPPrincipal(ctx.getAttributes(getUserDN(login)));
					} finally {
						ctx.close();
					}
				} catch (NamingException ne) {
					// A failed bind is only logged; control falls through to the access-denied
					// exception.
					System.out.println("Authentication: LDAP bind of " + login + " failed: " + ne);
				}
			}
		}
		throw new ResioXcp(55, new AccessDeniedXcp());
	}

	public static Principal getPrincipal(String friendlyName, String login, String password) throws ResioXcp {
		for (Enumeration e = getPrincipals(new SearchFilter(UserPrincipal.FRIENDLY_NAME, friendlyName), login, password); e.hasMoreElements();) {
			UserPrincipal principal = (UserPrincipal) e.nextElement();
			// The search matches substrings, so "Ann" also finds "Ann B". Only an exact
			// case-insensitive friendly name is returned, and the first such match wins, local
			// accounts before LDAP ones.
			if (principal.getFriendlyName() != null && principal.getFriendlyName().equalsIgnoreCase(friendlyName))
				return principal;
		}
		throw new ResioXcp(63, friendlyName);
	}

	/**
	 * the principals whose attribute contains the filter's value, ignoring case (no filter: all)
	 */
	public static Enumeration getPrincipals(SearchFilter searchFilter, String login, String password) throws ResioXcp {
		// Only an authenticated caller may search; a failure throws 55 before any lookup.
		UserPrincipal caller = (UserPrincipal) authenticateUser(login, password);
		String attribute = (searchFilter == null ? UserPrincipal.LOGIN : searchFilter.getAttribute());
		// A missing filter or value becomes the empty string, which every attribute contains.
		String value = (searchFilter == null || searchFilter.getValue() == null ? "" : searchFilter.getValue());
		Vector principals = new Vector();
		if (modeSupported(AUTHENTICATION_LOCAL)) {
			for (Enumeration e = getLocalPasswords().keys(); e.hasMoreElements();) {
				UserPrincipal principal = getLocalPrincipal((String) e.nextElement());
				String s = principal.getAttribute(attribute);
				if (s != null && s.toLowerCase().contains(value.toLowerCase()))
					principals.addElement(principal);
			}
		}
		if (modeSupported(AUTHENTICATION_LDAP)) {
			// Maps friendly.name to cn, email to mail, and anything else to the attribute that
			// names the login in ldap.user.dn.
			String ldapAttribute = (UserPrincipal.FRIENDLY_NAME.equals(attribute) ? "cn" : UserPrincipal.EMAIL.equals(attribute) ? "mail" : getLoginAttribute());
			// With a value this gives, for example, "(uid=*{0}*)". The value is passed as a filter
			// argument, which JNDI escapes as it substitutes {0}.
			String filter = "(" + ldapAttribute + (value.length() == 0 ? "=*)" : "=*{0}*)");
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			try {
				// LDAP callers search bound as themselves; a local caller's context carries no
				// credentials.
				DirContext ctx = getLDAPContext(caller.isLDAP() ? getUserDN(login) : null, password);
				try {
					// Subtree scope under ldap.search.base, so entries at any depth below it are
					// returned.
					NamingEnumeration results = ctx.search(settings().getProperty("ldap.search.base"), filter, new Object[] {value}, controls);
					while (results.hasMore())
						principals.addElement(getLDAPPrincipal(((SearchResult) results.next()).getAttributes()));
				} finally {
					ctx.close();
				}
			} catch (NamingException ne) {
				// Directory failures here raise 65, while authenticateUser turns them into access
				// denied.
				throw new ResioXcp(65, ne);
			}
		}
		return principals.elements();
	}

	public static SearchFilterInfo getSearchFilterInfo() {
		Vector attributes = new Vector();
		attributes.addElement(UserPrincipal.LOGIN);
		attributes.addElement(UserPrincipal.FRIENDLY_NAME);
		attributes.addElement(UserPrincipal.EMAIL);
		return new SearchFilterInfo(attributes);
	}

	private static String getUserDN(String login) {
		// ldap.user.dn holds a DN pattern containing {0}, such as "uid={0},ou=people"; the login
		// is escaped as an RDN value before it is substituted.
		return settings().getProperty("ldap.user.dn").replace("{0}", Rdn.escapeValue(login));
	}

	/**
	 * the attribute that holds the login: the one ldap.user.dn names first
	 */
	private static String getLoginAttribute() {
		String dn = settings().getProperty("ldap.user.dn");
		// For "uid={0},ou=people" this gives "uid"; the pattern must contain "=".
		return dn.substring(0, dn.indexOf('=')).trim();
	}

	private static DirContext getLDAPContext(String dn, String password) throws NamingException {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, settings().getProperty("ldap.url"));
		// A null DN leaves out the security settings, which gives an anonymous connection.
		if (dn != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, dn);
			env.put(Context.SECURITY_CREDENTIALS, password);
		}
		return new InitialDirContext(env);
	}

	private static UserPrincipal getLDAPPrincipal(Attributes attributes) throws NamingException {
		return new UserPrincipal(getValue(attributes, getLoginAttribute()), getValue(attributes, "cn"), getValue(attributes, "mail"), true);
	}

	private static String getValue(Attributes attributes, String name) throws NamingException {
		Attribute attribute = attributes.get(name);
		// Only the first value of a multi-valued attribute is used; a missing attribute gives
		// null.
		return (attribute == null ? null : (String) attribute.get());
	}
}
