/*
 * Returned by PrivServer.getEffectivePermissions. It holds a copy of the list, so the caller can
 * change it without touching stored data, plus the held keys in PERMISSION_KEYS order.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Vector;

import nlk.base.ProjectAclInfo;

/**
 * The access list that would be in force, and the permission keys the requester would hold under it.
 **/
public class EffectivePermissions implements Serializable {
	public ProjectAclInfo _projectAclInfo;
	public Vector _permissions;

	public EffectivePermissions(ProjectAclInfo projectAclInfo, Vector permissions) {
		_projectAclInfo = projectAclInfo;
		_permissions = permissions;
	}
}
