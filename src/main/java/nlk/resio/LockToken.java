/*
 * Names a lock by server and resource id plus the holder's LockInfo. PrivServer finds the held
 * lock by the ids and accepts it only when the client ids match. A token starts unrestricted,
 * setRestricted cannot be undone, and toString needs the lock info to be set.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * An edit lock on a resource; a restricted one only allows annotating.
 **/
public class LockToken implements Serializable {
	private ObjectId _serverId;
	private ObjectId _resourceId;
	private LockInfo _lockInfo;
	private boolean _restricted;

	public LockToken(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) {
		_serverId = serverId;
		_resourceId = resourceId;
		_lockInfo = lockInfo;
	}

	public ObjectId getServerId() {
		return _serverId;
	}

	public ObjectId getResourceId() {
		return _resourceId;
	}

	public LockInfo getLockInfo() {
		return _lockInfo;
	}

	public boolean isRestricted() {
		return _restricted;
	}

	public void setRestricted() {
		_restricted = true;
	}

	public String toString() {
		return "LockToken[" + _resourceId + ", client " + _lockInfo.getClientId() + (_restricted ? ", restricted]" : "]");
	}
}
