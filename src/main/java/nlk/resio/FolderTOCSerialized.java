/*
 * Takes a snapshot of a folder's entries when constructed, copying from each stored ResourceInfo
 * only the keys that the key vector selects. Later changes to the folder are not reflected. With
 * cache set, the snapshot is handed to ProjectManager.cacheFolderTOC.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.ExclusionKeys;

/**
 * A folder's table of contents: for each entry, its attributes kept by the keys
 * (InclusionKeys: only those; ExclusionKeys: all but those).
 **/
public class FolderTOCSerialized implements Serializable {
	private ObjectId _folderId;
	private Vector _keys;
	private int _version;
	private Vector _entries = new Vector();

	public FolderTOCSerialized(ObjectId folderId, Vector keys, int version, boolean cache) {
		_folderId = folderId;
		_keys = keys;
		_version = version;
		// Any vector other than an ExclusionKeys acts as an inclusion list.
		boolean exclude = keys instanceof ExclusionKeys;
		PrivServer privServer = PrivServer.getPrivServer();
		for (Enumeration e = privServer.getFolderTOC(folderId).elements(); e.hasMoreElements();) {
			ResourceInfo info = (ResourceInfo) e.nextElement();
			ResourceInfo entry = new ResourceInfo(null, null);
			for (Enumeration k = info.getAttributes().keys(); k.hasMoreElements();) {
				String key = (String) k.nextElement();
				// A key is copied when its membership differs from exclude: inclusion keys [_name]
				// keep only names, while exclusion keys [_size] keep everything but sizes.
				if (keys.contains(key) != exclude)
					entry.put(key, info.get(key));
			}
			// Thumbnails are not stored in the info. When selected they are read from the
			// thumbnail part file, and are null when there is none.
			if (keys.contains("_thumbnail") != exclude)
				entry.put("_thumbnail", privServer.getThumbnail(info.getResourceId()));
			_entries.addElement(entry);
		}
		if (cache)
			ProjectManager.cacheFolderTOC(this);
	}

	public ObjectId getFolderId() {
		return _folderId;
	}

	public Vector getKeys() {
		return _keys;
	}

	public int getVersion() {
		return _version;
	}

	/**
	 * a ResourceInfo an entry
	 */
	public Vector getEntries() {
		return _entries;
	}
}
