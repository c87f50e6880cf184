/*
 * Wraps an InputStream for one part of a resource together with its folder id, resource id, part
 * name and length, under a fresh token id made at construction. Callers read chunks until they get
 * an empty array, then close.
 */
package nlk.resio;

import java.io.IOException;
import java.io.InputStream;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

/**
 * An open read of one part of a resource.
 **/
public class ResourceToken {
	private ObjectId _tokenId = new ObjectId();
	private ObjectId _folderId;
	private ObjectId _resourceId;
	private String _partName;
	private InputStream _in;
	private long _length;

	public ResourceToken(ObjectId folderId, ObjectId resourceId, String partName, InputStream in, long length) {
		_folderId = folderId;
		_resourceId = resourceId;
		_partName = partName;
		_in = in;
		_length = length;
	}

	public ObjectId getTokenId() {
		return _tokenId;
	}

	public ObjectId getFolderId() {
		return _folderId;
	}

	public ObjectId getResourceId() {
		return _resourceId;
	}

	public String getPartName() {
		return _partName;
	}

	public long getLength() {
		return _length;
	}

	/**
	 * the next bytes, at most len; none at the end
	 */
	public synchronized byte[] read(int len) throws ResioXcp {
		try {
			// readNBytes blocks until len bytes are read or the stream ends, so a shorter array
			// means the end was reached.
			return _in.readNBytes(len);
		} catch (IOException ioe) {
			throw new ResioXcp(65, ioe);
		}
	}

	public void close() {
		try {
			_in.close();
		} catch (IOException ioe) {
			// A failed close is only printed, never thrown.
			ioe.printStackTrace();
		}
	}
}
