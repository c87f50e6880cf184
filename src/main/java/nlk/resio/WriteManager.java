/*
 * Tracks saves in progress in a static table keyed by token id. A begin method fixes the target
 * folder and resource id and creates the token's staging directory. writePart and
 * writeResourceBytes then write files there and record each part's MIME type. doneWritingResource
 * takes the write out of the table, moves the staged files onto the resource, deletes the
 * requested parts and registers the updated info. Calls with a token must come after its begin and
 * before its done, or getWrite throws.
 */
package nlk.resio;

import edu.uwf.utils.SharedInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Saves in progress: the parts are written under data.dir/<tokenId>/ and moved in place when done.
 **/
public class WriteManager {
	/**
	 * Maps a token id to its Write; each entry lives from begin until done.
	 */
	private static Hashtable _writes = new Hashtable();

	private static class Write {
		ObjectId _folderId;
		ObjectId _resourceId;
		ResourceInfo _resourceInfo;
		Boolean _containsEmptyCmap;
		/**
		 * Maps each normalized part name to its MIME type, for the parts written under this token
		 * only.
		 */
		Hashtable _parts = new Hashtable();
		/**
		 * The time elapsed since begin is reported when the write is done.
		 */
		long _startTime = System.currentTimeMillis();
		int _numBytesWritten;
	}

	/**
	 * the resource will have the info's id, else that of the same-named entry, else a new one
	 */
	public static WriteToken beginWritingResource(ObjectId folderId, ResourceInfo resourceInfo, Boolean containsEmptyCmap) throws ResioXcp {
		ObjectId resourceId = resourceInfo.getResourceId();
		if (resourceId == null)
			resourceId = PrivServer.getPrivServer().findConflictingResourceId(folderId, resourceInfo);
		return begin(folderId, (resourceId != null ? resourceId : new ObjectId()), resourceInfo, containsEmptyCmap);
	}

	public static WriteToken beginReplacingResource(ResourceInfo resourceInfo, ObjectId idToBeReplaced, Boolean containsEmptyCmap) throws ResioXcp {
		// The folder is the replaced resource's parent; a failed parent lookup throws before any
		// staging starts.
		return begin(ProjectManager.getParentId(idToBeReplaced), idToBeReplaced, resourceInfo, containsEmptyCmap);
	}

	private static WriteToken begin(ObjectId folderId, ObjectId resourceId, ResourceInfo resourceInfo, Boolean containsEmptyCmap) {
		WriteToken wt = new WriteToken();
		Write write = new Write();
		write._folderId = folderId;
		write._resourceId = resourceId;
		write._resourceInfo = resourceInfo;
		write._containsEmptyCmap = containsEmptyCmap;
		// Creating the staging directory here lets the first part be written straight away.
		PrivServer.getPrivServer().getPartFile(wt.getTokenId(), null).getParentFile().mkdirs();
		_writes.put(wt.getTokenId(), write);
		return wt;
	}

	private static Write getWrite(ObjectId tokenId) throws ResioXcp {
		Write write = (Write) _writes.get(tokenId);
		if (write == null)
			throw new ResioXcp(61, "no such write: " + tokenId);
		return write;
	}

	private static void write(ObjectId tokenId, String partName, String mimeType, byte[] bytes, int offset, int len, boolean append) throws ResioXcp {
		Write write = getWrite(tokenId);
		String part = PrivServer.getPartName(partName);
		// writePart truncates the part file, while writeResourceBytes appends to it.
		try (FileOutputStream out = new FileOutputStream(PrivServer.getPrivServer().getPartFile(tokenId, part), append)) {
			out.write(bytes, offset, len);
		} catch (IOException ioe) {
			throw new ResioXcp(65, ioe);
		}
		// Recorded only after a successful write; a later write of the same part overwrites its
		// MIME type, and a missing MIME type becomes application/octet-stream.
		write._parts.put(part, (mimeType != null ? mimeType : "application/octet-stream"));
		write._numBytesWritten += len;
	}

	/**
	 * write a part: a byte[] as it is, a String in UTF-8
	 */
	public static void writePart(WriteToken wt, String partName, String mimeType, Object data) throws ResioXcp {
		// Data other than a String or a byte[] fails the cast.
		byte[] bytes = (data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data);
		write(wt.getTokenId(), partName, mimeType, bytes, 0, bytes.length, false);
	}

	/**
	 * append to the principal part
	 */
	public static void writeResourceBytes(ObjectId tokenId, byte[] bytes, int offset, int len) throws ResioXcp {
		Object mimeType = getWrite(tokenId)._resourceInfo.getResourceMIMETypeRef();
		// Calls add up in order: writing 10 bytes and then 5 leaves a 15-byte principal part.
		write(tokenId, null, (mimeType == null ? null : mimeType.toString()), bytes, offset, len, true);
	}

	/**
	 * move the parts in place, drop the parts named in partsToDelete, and register the entry
	 */
	public static ResourceInfo doneWritingResource(WriteToken wt, Hashtable partsToDelete) throws ResioXcp {
		Write write = getWrite(wt.getTokenId());
		// Removed before any file work, so even if a move fails the token is gone and further
		// calls with it throw.
		_writes.remove(wt.getTokenId());
		PrivServer privServer = PrivServer.getPrivServer();
		Hashtable parts = privServer.getResourceParts(write._resourceId);
		// The new parts' MIME types override those already recorded for the resource.
		parts.putAll(write._parts);
		File principal = privServer.getPartFile(write._resourceId, null);
		try {
			principal.getParentFile().mkdirs();
			for (Enumeration e = write._parts.keys(); e.hasMoreElements();) {
				String part = (String) e.nextElement();
				// REPLACE_EXISTING lets a replace overwrite the resource's old part files.
				Files.move(privServer.getPartFile(wt.getTokenId(), part).toPath(), privServer.getPartFile(write._resourceId, part).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// Deleting the staging directory succeeds only once it is empty.
			privServer.getPartFile(wt.getTokenId(), null).getParentFile().delete();
			// Deletions run after the moves, so a part that was both written and listed here ends
			// up deleted.
			for (Enumeration e = (partsToDelete == null ? new Hashtable() : partsToDelete).keys(); e.hasMoreElements();) {
				String part = PrivServer.getPartName((String) e.nextElement());
				Files.deleteIfExists(privServer.getPartFile(write._resourceId, part).toPath());
				parts.remove(part);
			}
			// createNewFile makes an empty principal file only when none exists, so a principal
			// part that was written is left as it is.
			if (Boolean.TRUE.equals(write._containsEmptyCmap) && principal.createNewFile())
				parts.put(PrivServer.PRINCIPAL_PART, String.valueOf(write._resourceInfo.getResourceMIMETypeRef()));
		} catch (IOException ioe) {
			throw new ResioXcp(65, ioe);
		}
		write._resourceInfo.put("_resourceId", write._resourceId);
		// The size is the principal file's length, or 0 when there is no such file.
		write._resourceInfo.put("_size", Long.valueOf(principal.length()));
		privServer._resourceParts.put(write._resourceId, parts);
		privServer.register(write._folderId, write._resourceInfo);
		// Records the save's elapsed milliseconds and its byte count.
		SharedInfo.setWrite(System.currentTimeMillis() - write._startTime, write._numBytesWritten);
		return write._resourceInfo;
	}

	public static ResourceInfo doneReplacingResource(WriteToken wt, Hashtable partsToDelete) throws ResioXcp {
		// Replacing finishes exactly like writing, since the target id was fixed at begin.
		return doneWritingResource(wt, partsToDelete);
	}

	/**
	 * the id fixed at begin, or null
	 */
	public static ObjectId getResourceId(WriteToken wt) {
		Write write = (Write) _writes.get(wt.getTokenId());
		// Null for an unknown token, or once the write is done.
		return (write == null ? null : write._resourceId);
	}
}
