/*
 * Holds at most one LockToken per resource id, plus a last-heard time per client id, both in
 * Hashtables. createLock and transferLock refresh the holding client's time. timedOut compares
 * that time against the timeout given at construction.
 */
package nlk.resio;

import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.exception.DuplicateElementXcp;

/**
 * The edit locks, one a resource, and when each client was last heard from.
 **/
public class ResourceLockManager {
	private Hashtable _locks = new Hashtable();
	private Hashtable _accessTimes = new Hashtable();
	private long _timeout;

	public ResourceLockManager(long timeoutMs) {
		_timeout = timeoutMs;
	}

	public synchronized LockToken getLock(ObjectId serverId, ObjectId resourceId) {
		return (LockToken) _locks.get(resourceId);
	}

	public synchronized LockToken createLock(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) throws DuplicateElementXcp {
		// A resource that is already locked is refused, whoever holds it.
		if (_locks.containsKey(resourceId))
			throw new DuplicateElementXcp(resourceId.toString());
		LockToken lockToken = new LockToken(serverId, resourceId, lockInfo);
		_locks.put(resourceId, lockToken);
		updatePollTime(lockInfo.getClientId());
		return lockToken;
	}

	public synchronized void transferLock(LockToken lockToken, ObjectId clientId) {
		lockToken.getLockInfo().setClientId(clientId);
		// The token stays filed under the same resource; only its client changes.
		updatePollTime(clientId);
	}

	public synchronized void removeLock(LockToken lockToken) {
		_locks.remove(lockToken.getResourceId());
	}

	public void updatePollTime(ObjectId clientId) {
		if (clientId != null)
			_accessTimes.put(clientId, Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * nothing from that client for the timeout (unknown: true)
	 */
	public boolean timedOut(ObjectId clientId) {
		Long time = (clientId == null ? null : (Long) _accessTimes.get(clientId));
		// With a 30000 ms timeout, a client last heard 29999 ms ago is live; at 30000 ms it has
		// timed out.
		return time == null || System.currentTimeMillis() - time.longValue() >= _timeout;
	}
}
