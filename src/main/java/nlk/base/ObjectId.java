/*
 * Compares and hashes by its string alone, so an id rebuilt from text equals the original. The
 * no-argument constructor draws a random UUID string, and PrivServer treats some ids as URLs.
 */
package nlk.base;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifier of a server, folder, resource, client or token.
 **/
public class ObjectId implements Serializable {
	private String _id;

	public ObjectId(String id) {
		_id = id;
	}

	/**
	 * a new random id
	 */
	public ObjectId() {
		this(UUID.randomUUID().toString());
	}

	public boolean equals(Object o) {
		return o instanceof ObjectId && _id.equals(((ObjectId) o)._id);
	}

	public int hashCode() {
		return _id.hashCode();
	}

	public String toString() {
		return _id;
	}
}
