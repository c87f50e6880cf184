/*
 * A mutable pair filled by setters: the holder's client id, which PrivServer compares to decide
 * who may release or transfer a lock, and the resource info captured when the lock was taken.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * Who holds a lock, and the resource's info when it was locked.
 **/
public class LockInfo implements Serializable {
	private ObjectId _clientId;
	private ResourceInfo _resourceInfo;

	public ObjectId getClientId() {
		return _clientId;
	}

	public void setClientId(ObjectId clientId) {
		_clientId = clientId;
	}

	public ResourceInfo getResourceInfo() {
		return _resourceInfo;
	}

	public void setResourceInfo(ResourceInfo resourceInfo) {
		_resourceInfo = resourceInfo;
	}
}
