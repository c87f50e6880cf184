/*
 * The result of PrivServer.getProjectACL, which walks up from a folder to the nearest one that
 * owns a list; the defining folder id shows whether the list is the folder's own or inherited.
 */
package nlk.base;

import java.io.Serializable;

/**
 * The access list in force on a folder, and the folder that defines it.
 **/
public class ProjectACL implements Serializable {
	private ProjectAclInfo _projectAclInfo;
	private ObjectId _definingFolderId;

	public ProjectACL(ProjectAclInfo projectAclInfo, ObjectId definingFolderId) {
		_projectAclInfo = projectAclInfo;
		_definingFolderId = definingFolderId;
	}

	public ProjectAclInfo getProjectAclInfo() {
		return _projectAclInfo;
	}

	public ObjectId getDefiningFolderId() {
		return _definingFolderId;
	}
}
