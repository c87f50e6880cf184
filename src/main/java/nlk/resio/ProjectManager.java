/*
 * Answers folder-tree questions (parent, path, whether part files exist) by delegating to the
 * shared PrivServer, and keeps a static per-folder cache of serialized TOCs. cacheFolderTOC fills
 * the cache, getCachedFolderTOC reads it, and markFolderForRecache empties a folder's entry.
 * addResourceInfoToFolder registers an entry and then invalidates its folder, so lookups miss
 * until a fresh TOC is cached.
 */
package nlk.resio;

import edu.uwf.utils.SharedInfo;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * The folder tree as the service sees it, and the cache of folder TOCs.
 **/
public class ProjectManager {
	/**
	 * Maps a folder id to a Vector of FolderTOCSerialized, one for each key list a TOC was built
	 * for.
	 */
	private static Hashtable _cachedFolderTOCs = new Hashtable();

	private static PrivServer privServer() {
		return PrivServer.getPrivServer();
	}

	/**
	 * the parent folder's id; null for the root; 39 when unknown
	 */
	public static ObjectId getParentId(ObjectId resourceId) throws ResioXcp {
		return privServer().getParentId(resourceId);
	}

	public static ObjectId getParentIdNoXcp(ObjectId resourceId) {
		try {
			return getParentId(resourceId);
		} catch (ResioXcp rx) {
			// Any ResioXcp is swallowed and yields null, the same value the root gets.
			return null;
		}
	}

	/**
	 * "/" and the names from the root's child down
	 */
	public static String getPathname(ObjectId resourceId) throws ResioXcp {
		Vector path = privServer().getResourceInfoPathToResource(null, resourceId);
		StringBuffer sb = new StringBuffer();
		// Index 0 is skipped, so the first element of the path gives no name; for a path of root,
		// docs, a.txt the result is /docs/a.txt.
		for (int i = 1; i < path.size(); i++)
			sb.append("/").append(((ResourceInfo) path.elementAt(i)).getName());
		// A path holding only its first element appends nothing, which gives /.
		return (sb.length() == 0 ? "/" : sb.toString());
	}

	public static String findPathnameNoXcp(ObjectId resourceId) {
		try {
			return getPathname(resourceId);
		} catch (ResioXcp rx) {
			return null;
		}
	}

	/**
	 * its principal part's file exists
	 */
	public static boolean resourceFileExists(ObjectId resourceId) {
		return privServer().getPartFile(resourceId, null).exists();
	}

	/**
	 * it has no thumbnail yet
	 */
	public static boolean pendingThumbnail(ObjectId resourceId) {
		return !privServer().getPartFile(resourceId, "thumbnail").exists();
	}

	/**
	 * register an entry (giving the info an id when it has none); the folder's size and TOC are set right
	 */
	public static void addResourceInfoToFolder(ObjectId folderId, ResourceInfo resourceInfo) throws ResioXcp {
		// A missing size is set to 0 before registering, so the entry always carries _size.
		if (resourceInfo.get("_size") == null)
			resourceInfo.put("_size", Long.valueOf(0));
		privServer().register(folderId, resourceInfo);
		privServer().determineFolderSize(privServer().getResourceInfo(folderId));
		// Invalidation comes after registering and resizing, so a TOC cached before this call is
		// not served again.
		markFolderForRecache(folderId, "ProjectManager::addResourceInfoToFolder: ");
	}

	/**
	 * the cached TOC of the folder for the same keys (and keys class); a miss throws
	 */
	public static Serializable getCachedFolderTOC(ObjectId folderId, Vector keys) throws ResioXcp {
		Vector tocs = (Vector) _cachedFolderTOCs.get(folderId);
		for (Enumeration e = (tocs == null ? new Vector() : tocs).elements(); e.hasMoreElements();) {
			FolderTOCSerialized toc = (FolderTOCSerialized) e.nextElement();
			// The class check matters because ExclusionKeys is a Vector: an ExclusionKeys and a
			// plain Vector with the same elements are equal, yet they must not share a TOC.
			if (toc.getKeys().getClass() == keys.getClass() && toc.getKeys().equals(keys))
				return toc;
		}
		// Reached when the folder has no cached TOCs, or none for these keys.
		throw new ResioXcp(62, "no cached TOC for folder " + folderId);
	}

	static synchronized void cacheFolderTOC(FolderTOCSerialized toc) {
		Vector tocs = (Vector) _cachedFolderTOCs.get(toc.getFolderId());
		if (tocs == null)
			_cachedFolderTOCs.put(toc.getFolderId(), tocs = new Vector());
		// Appends without checking for an equal key list; a lookup returns the first match.
		tocs.addElement(toc);
	}

	/**
	 * drop the folder's cached TOCs
	 */
	public static void markFolderForRecache(ObjectId folderId, String logPrefix) {
		// Removes every TOC for the folder at once, whatever keys it was built with.
		_cachedFolderTOCs.remove(folderId);
		ResourceService.log(logPrefix + "folder " + folderId + " marked for recache", SharedInfo.getRequester());
	}
}
