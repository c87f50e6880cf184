/*
 * Stores a folder's or resource's metadata in one table under underscore keys such as _resourceId,
 * _name, _mimeType, _size and the two time keys, which PrivServer fills and reads. The typed
 * getters cast the stored values, so each key must hold the type its getter expects. new
 * ResourceInfo(null, null) gives an empty info, because put removes a key on null.
 */
package nlk.base;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Attributes of a folder or resource, by key.
 **/
public class ResourceInfo implements Serializable, Cloneable {
	private Hashtable _attributes = new Hashtable();

	public ResourceInfo(String name, MIMEType mimeType) {
		put("_name", name);
		put("_mimeType", mimeType);
	}

	public Object get(String key) {
		return _attributes.get(key);
	}

	/**
	 * set an attribute; a null value removes it
	 */
	public void put(String key, Object value) {
		// Hashtable cannot hold null values, so null means removal; PrivServer.setResourceInfo
		// relies on this to drop a key that the stored info lacks.
		if (value == null)
			_attributes.remove(key);
		else
			_attributes.put(key, value);
	}

	public Hashtable getAttributes() {
		return _attributes;
	}

	public ObjectId getResourceId() {
		return (ObjectId) get("_resourceId");
	}

	public String getName() {
		return (String) get("_name");
	}

	public MIMEType getResourceMIMETypeRef() {
		return (MIMEType) get("_mimeType");
	}

	public long getResourceSize() {
		Long size = (Long) get("_size");
		// An info without _size reports 0.
		return (size == null ? 0 : size.longValue());
	}

	public Date getTimeResourceModifiedRef() {
		return (Date) get("_timeResourceModified");
	}

	public static Vector getPreThumbnailKeys() {
		Vector v = new Vector();
		v.addElement("_resourceId");
		v.addElement("_name");
		v.addElement("_mimeType");
		v.addElement("_size");
		v.addElement("_timeResourceCreated");
		v.addElement("_timeResourceModified");
		return v;
	}

	public Object clone() throws CloneNotSupportedException {
		// The copy gets a new table with the same values, so its keys can change while the values
		// themselves stay shared.
		ResourceInfo ri = (ResourceInfo) super.clone();
		ri._attributes = (Hashtable) _attributes.clone();
		return ri;
	}

	public String toString() {
		return _attributes.toString();
	}
}
