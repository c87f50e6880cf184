/*
 * Built by PrivServer.getResourceReader; later read and release calls name the token id. The
 * length is the part file's length or, for a URL id, the content length the connection reports.
 * Only the principal part's reader of a stored resource holds secondary readers, keyed by part
 * name; in every other case the table is null.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * What a client needs to read one part of a resource: the token to read it with, and,
 * for the principal part, a reader for each further part by part name.
 **/
public class ResourceReader implements Serializable {
	private ObjectId _tokenId;
	private String _partName;
	private long _length;
	private Hashtable _secondaryResourceReaders;

	public ResourceReader(ObjectId tokenId, String partName, long length, Hashtable secondaryResourceReaders) {
		_tokenId = tokenId;
		_partName = partName;
		_length = length;
		_secondaryResourceReaders = secondaryResourceReaders;
	}

	public ObjectId getTokenId() {
		return _tokenId;
	}

	public String getPartName() {
		return _partName;
	}

	public long getLength() {
		return _length;
	}

	public Hashtable getSecondaryResourceReaders() {
		return _secondaryResourceReaders;
	}
}
