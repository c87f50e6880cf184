/*
 * Keeps the client's self-description verbatim; nothing parses it, and toString returns it
 * unchanged, null included.
 */
package nlk.base;

import java.io.Serializable;

/**
 * What a client says of itself. String form: the client's name and version as it gives them.
 **/
public class ClientInfo implements Serializable {
	private String _description;

	public ClientInfo(String s) {
		_description = s;
	}

	public String toString() {
		return _description;
	}
}
