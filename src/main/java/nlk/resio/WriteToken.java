/*
 * Wraps a fresh ObjectId made at construction that keys the write in WriteManager and names its
 * staging directory.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * Names a save in progress.
 **/
public class WriteToken implements Serializable {
	private ObjectId _tokenId = new ObjectId();

	public ObjectId getTokenId() {
		return _tokenId;
	}
}
