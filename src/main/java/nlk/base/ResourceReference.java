/*
 * Locates a resource by server, folder and resource id; it only carries them and has no accessors
 * or equality.
 */
package nlk.base;

import java.io.Serializable;

public class ResourceReference implements Serializable {
	private ObjectId _serverId;
	private ObjectId _folderId;
	private ObjectId _resourceId;

	public ResourceReference(ObjectId serverId, ObjectId folderId, ObjectId resourceId) {
		_serverId = serverId;
		_folderId = folderId;
		_resourceId = resourceId;
	}
}
