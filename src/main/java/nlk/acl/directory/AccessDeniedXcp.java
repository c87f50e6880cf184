/*
 * The cause wrapped in a ResioXcp with code 55 when authentication or a permission check fails.
 */
package nlk.acl.directory;

public class AccessDeniedXcp extends Exception {
	public AccessDeniedXcp() {
		super("access denied");
	}
}
