/*
 * A code 59 error whose message is the resource id; it carries the current holder's lock info.
 */
package nlk.exception.resio;

import nlk.resio.LockInfo;

public class ResourceAlreadyLockedXcp extends ResioXcp {
	private LockInfo _lockInfo;

	public ResourceAlreadyLockedXcp(String resourceId, LockInfo lockInfo) {
		super(59, resourceId);
		_lockInfo = lockInfo;
	}

	/**
	 * the lock's holder
	 */
	public LockInfo getLockInfo() {
		return _lockInfo;
	}
}
