/*
 * Wraps a MIME type string; getMajorType returns the part before the slash ("image/png" gives
 * "image"), or the whole string when there is no slash.
 */
package nlk.base;

import java.io.Serializable;

public class MIMEType implements Serializable {
	private String _type;

	public MIMEType(String type) {
		_type = type;
	}

	public String getMajorType() {
		int i = _type.indexOf('/');
		return (i < 0 ? _type : _type.substring(0, i));
	}

	public String toString() {
		return _type;
	}
}
