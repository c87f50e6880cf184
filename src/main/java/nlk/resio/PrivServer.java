/*
 * Keeps the whole server state in one lazily created instance. Six tables and the server and root
 * ids are serialized together to data.dir/catalog, and every changing method ends in save. Folders
 * form a tree only through _parentIds, so listing children, finding the access list in force and
 * building paths all walk that table. Read tokens, locks and client message queues live only in
 * memory and start empty on each run.
 */
package nlk.resio;

import edu.uwf.utils.SharedInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.acl.directory.UserPrincipal;
import nlk.base.Authentication;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.util.IOUtils;

/**
 * The resource server: the folder tree and its access lists (kept in a catalog file under data.dir),
 * the parts of each resource (files data.dir/<resourceId>/<part>), read tokens, locks and messages.
 **/
public class PrivServer {
	/**
	 * The part used when a caller names none; its reader also carries the readers of the other
	 * parts.
	 */
	public static final String PRINCIPAL_PART = "cmap";
	public static final MIMEType FOLDER_MIME_TYPE = new MIMEType("x-nlk-project/folder");

	private static Properties _appSettings;
	private static PrivServer _privServer;

	private File _dataDir;
	private ObjectId _serverId;
	private ObjectId _rootFolderId;
	/**
	 * Maps an entry id to its ResourceInfo, root included.
	 */
	Hashtable _resourceInfos = new Hashtable();
	/**
	 * Maps an entry id to its folder's id. The root has no entry here, which ends every upward
	 * walk.
	 */
	Hashtable _parentIds = new Hashtable();
	/**
	 * Only folders with their own list appear; the others inherit from the nearest ancestor.
	 */
	Hashtable _projectAclInfos = new Hashtable();
	/**
	 * Maps an entry id to a table of part name to MIME type.
	 */
	Hashtable _resourceParts = new Hashtable();
	/**
	 * Maps a token id to its open ResourceToken; this table is not saved to the catalog.
	 */
	private Hashtable _resourceTokens = new Hashtable();
	/**
	 * Maps a client id to its pending events; a client appears after its first getMessages call
	 * and is never removed.
	 */
	private Hashtable _messages = new Hashtable();
	private ResourceLockManager _resourceLockManager;

	/**
	 * the settings: the file the system property server.settings names, else ./server.properties
	 */
	public static synchronized Properties getAppSettings() {
		// Read once and kept, so later edits to the file take effect only after a restart. A
		// missing or unreadable file stops startup with IllegalStateException.
		if (_appSettings == null) {
			Properties settings = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("server.settings", "server.properties"))) {
				settings.load(in);
			} catch (IOException ioe) {
				throw new IllegalStateException("settings not read", ioe);
			}
			_appSettings = settings;
		}
		return _appSettings;
	}

	public static synchronized PrivServer getPrivServer() {
		if (_privServer == null)
			_privServer = new PrivServer(getAppSettings());
		return _privServer;
	}

	PrivServer(Properties settings) {
		_dataDir = new File(settings.getProperty("data.dir", "data"));
		// lock.timeout is in seconds: the default 300 becomes 300000 milliseconds.
		_resourceLockManager = new ResourceLockManager(1000L * Long.parseLong(settings.getProperty("lock.timeout", "300")));
		File catalog = new File(_dataDir, "catalog");
		if (catalog.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(catalog))) {
				// The array order must match the one save writes: server id, root id, infos,
				// parents, access lists, parts.
				Object[] tables = (Object[]) in.readObject();
				_serverId = (ObjectId) tables[0];
				_rootFolderId = (ObjectId) tables[1];
				_resourceInfos = (Hashtable) tables[2];
				_parentIds = (Hashtable) tables[3];
				_projectAclInfos = (Hashtable) tables[4];
				_resourceParts = (Hashtable) tables[5];
			} catch (Exception e) {
				throw new IllegalStateException("catalog not read: " + catalog, e);
			}
			// A loaded catalog is used as it is; the root.acl settings only apply when no catalog
			// exists yet.
			return;
		}
		// On the first run there is a new server id and a root folder with no entries.
		_serverId = new ObjectId();
		_rootFolderId = new ObjectId();
		ResourceInfo root = new ResourceInfo("/", FOLDER_MIME_TYPE);
		root.put("_resourceId", _rootFolderId);
		root.put("_size", Long.valueOf(0));
		root.put("_timeResourceCreated", new Date());
		root.put("_timeResourceModified", root.get("_timeResourceCreated"));
		_resourceInfos.put(_rootFolderId, root);
		ProjectAclInfo rootAcl = new ProjectAclInfo();
		for (int i = 0; i < ProjectAclInfo.PERMISSION_KEYS.length; i++) {
			// root.acl.<key> lists logins separated by commas, so root.acl.admin=ann, bob gives
			// ann and bob admin. Each becomes a local principal when an account exists for it, and
			// an LDAP one otherwise.
			String logins = settings.getProperty("root.acl." + ProjectAclInfo.PERMISSION_KEYS[i], "");
			for (String login : logins.split(","))
				if (login.trim().length() > 0)
					rootAcl.addPrincipal(ProjectAclInfo.PERMISSION_KEYS[i], Authentication.getNamedPrincipal(login.trim()));
		}
		// The root always owns a list, which ends the walk in getProjectACL.
		_projectAclInfos.put(_rootFolderId, rootAcl);
		try {
			save();
		} catch (ResioXcp rx) {
			throw new IllegalStateException("catalog not written", rx);
		}
	}

	synchronized void save() throws ResioXcp {
		_dataDir.mkdirs();
		// The catalog is written to catalog.tmp and then moved over catalog, so a failed write
		// leaves the previous catalog in place.
		File tmp = new File(_dataDir, "catalog.tmp");
		try {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
				out.writeObject(new Object[] {_serverId, _rootFolderId, _resourceInfos, _parentIds, _projectAclInfos, _resourceParts});
			}
			Files.move(tmp.toPath(), new File(_dataDir, "catalog").toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ioe) {
			throw new ResioXcp(65, ioe);
		}
	}

	public ResourceLockManager getResourceLockManager() {
		return _resourceLockManager;
	}

	public ObjectId getServerId() {
		return _serverId;
	}

	public ObjectId getRootFolderId() {
		return _rootFolderId;
	}

	public ResourceInfo getRootResourceInfo() {
		return getResourceInfo(_rootFolderId);
	}

	/**
	 * the stored info, or null
	 */
	public ResourceInfo getResourceInfo(ObjectId resourceId) {
		return (ResourceInfo) _resourceInfos.get(resourceId);
	}

	public ResourceInfo getResourceInfo(ObjectId folderId, ObjectId resourceId) throws ResioXcp {
		// The folder id is not consulted; the lookup is by resource id alone and gives null when
		// the id is unknown.
		return getResourceInfo(resourceId);
	}

	ObjectId getParentId(ObjectId resourceId) throws ResioXcp {
		// Null for the root ends path and access-list walks. An id with no parent link is reported
		// as 39.
		if (resourceId.equals(_rootFolderId))
			return null;
		ObjectId parentId = (ObjectId) _parentIds.get(resourceId);
		if (parentId == null)
			throw new ResioXcp(39, resourceId.toString());
		return parentId;
	}

	/**
	 * the ids of a folder's entries
	 */
	Vector getChildIds(ObjectId folderId) {
		Vector ids = new Vector();
		// Scans every parent link, so the cost grows with the number of stored entries, not with
		// the size of the folder.
		for (Enumeration e = _parentIds.keys(); e.hasMoreElements();) {
			Object id = e.nextElement();
			if (folderId.equals(_parentIds.get(id)))
				ids.addElement(id);
		}
		return ids;
	}

	/**
	 * the infos of a folder's entries
	 */
	public Vector getFolderTOC(ObjectId folderId) {
		Vector infos = new Vector();
		// Entries come in the table's iteration order, not sorted by name.
		for (Enumeration e = getChildIds(folderId).elements(); e.hasMoreElements();)
			infos.addElement(getResourceInfo((ObjectId) e.nextElement()));
		return infos;
	}

	public Vector getResourceInfoPathToResource(ObjectId folderId, ObjectId resourceId) throws ResioXcp {
		Vector path = new Vector();
		// Each ancestor is inserted at the front, so root / A / r gives [root, A, r]; the folder
		// id argument is not used.
		for (ObjectId id = resourceId; id != null; id = getParentId(id))
			path.insertElementAt(getResourceInfo(id), 0);
		return path;
	}

	/**
	 * store the number of entries in a folder's stored info
	 */
	public synchronized void determineFolderSize(ResourceInfo folderInfo) throws ResioXcp {
		ObjectId folderId = folderInfo.getResourceId();
		// Only the id is taken from the argument. The stored info gets _size, the count of direct
		// entries, files and folders alike.
		getResourceInfo(folderId).put("_size", Long.valueOf(getChildIds(folderId).size()));
		save();
	}

	/**
	 * add or replace an entry of a folder, giving it an id when it has none
	 */
	synchronized void register(ObjectId folderId, ResourceInfo info) throws ResioXcp {
		// An info without an id is a new entry and gets a random id.
		if (info.getResourceId() == null)
			info.put("_resourceId", new ObjectId());
		ResourceInfo old = getResourceInfo(info.getResourceId());
		Date now = new Date();
		// Replacing an entry keeps its old creation time; the modification time is always set to
		// now.
		info.put("_timeResourceCreated", (old != null ? old.get("_timeResourceCreated") : now));
		info.put("_timeResourceModified", now);
		_resourceInfos.put(info.getResourceId(), info);
		// This also sets the parent link, so registering an existing id under another folder moves
		// it there.
		_parentIds.put(info.getResourceId(), folderId);
		save();
	}

	public synchronized ResourceInfo createFolder(ObjectId parentId, ResourceInfo info, ProjectAclInfo projectAclInfo) throws ResioXcp {
		// Names are compared exactly within the parent, and a clash raises 60 before anything
		// changes.
		if (findConflictingResourceId(parentId, info) != null)
			throw new ResioXcp(60, info.getName());
		info.put("_resourceId", new ObjectId());
		info.put("_mimeType", FOLDER_MIME_TYPE);
		info.put("_size", Long.valueOf(0));
		// Without a list, the new folder inherits the list in force at its parent and keeps
		// following later changes to it.
		if (projectAclInfo != null)
			_projectAclInfos.put(info.getResourceId(), projectAclInfo);
		register(parentId, info);
		return info;
	}

	/**
	 * the id of the entry of the folder with the same name, or null
	 */
	public ObjectId findConflictingResourceId(ObjectId folderId, ResourceInfo info) {
		for (Enumeration e = getChildIds(folderId).elements(); e.hasMoreElements();) {
			ObjectId id = (ObjectId) e.nextElement();
			// Objects.equals lets two null names match; the comparison is case-sensitive.
			if (Objects.equals(getResourceInfo(id).getName(), info.getName()))
				return id;
		}
		return null;
	}

	/**
	 * copy or move an entry; with a conflicting entry (and overwrite), that entry takes the content under its own id
	 */
	public synchronized ResourceInfo copyOrMoveResource(ObjectId srcId, ObjectId dstFolderId, ResourceInfo info, ObjectId conflictingId, boolean overwrite, boolean copy) throws ResioXcp {
		// A name clash is allowed only with overwrite; otherwise 60 is raised before any change.
		if (conflictingId != null && !overwrite)
			throw new ResioXcp(60, info.getName());
		// The resulting id is the conflicting entry's id when overwriting, a new id for a copy,
		// and the source's own id for a plain move.
		ObjectId newId = (conflictingId != null ? conflictingId : copy ? new ObjectId() : srcId);
		if (newId.equals(srcId)) {
			// A plain move only relinks the entry and keeps its files, id and stored info.
			_parentIds.put(srcId, dstFolderId);
		} else {
			// The overwritten entry and its whole tree go first, so its id is free for the copy.
			// For example, moving A onto a same-named B removes B's tree, copies A's tree under
			// B's id, then removes A's tree.
			if (conflictingId != null)
				removeTree(conflictingId);
			copyTree(srcId, dstFolderId, newId, info);
			if (!copy)
				removeTree(srcId);
		}
		save();
		return getResourceInfo(newId);
	}

	private void copyTree(ObjectId srcId, ObjectId dstFolderId, ObjectId newId, ResourceInfo info) throws ResioXcp {
		// Children are listed before the copy is registered; copying a folder into itself would
		// otherwise find the copy among its children and copy it again.
		Vector childIds = getChildIds(srcId);
		ResourceInfo src = getResourceInfo(srcId);
		ResourceInfo copy = new ResourceInfo(null, null);
		copy.getAttributes().putAll(src.getAttributes());
		// The caller's info overrides the source's attributes. Id and size are then forced, so the
		// info cannot change them.
		if (info != null)
			copy.getAttributes().putAll(info.getAttributes());
		copy.put("_resourceId", newId);
		copy.put("_size", src.get("_size"));
		// Every part file in the source's directory is copied; a source with no directory gives
		// null, and nothing is copied.
		File[] files = getPartFile(srcId, null).getParentFile().listFiles();
		try {
			for (int i = 0; files != null && i < files.length; i++) {
				getPartFile(newId, null).getParentFile().mkdirs();
				Files.copy(files[i].toPath(), getPartFile(newId, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ioe) {
			throw new ResioXcp(65, ioe);
		}
		// getResourceParts returns a copy, so the two entries do not share a part table.
		_resourceParts.put(newId, getResourceParts(srcId));
		// The source's own access list, if it has one, is cloned; entries that inherit keep
		// inheriting at the new place.
		if (_projectAclInfos.get(srcId) != null)
			_projectAclInfos.put(newId, ((ProjectAclInfo) _projectAclInfos.get(srcId)).clone());
		// register saves the catalog and sets both times to now, because the new id has no stored
		// info.
		register(dstFolderId, copy);
		// Children get fresh ids and no overriding info, recursing down the tree.
		for (Enumeration e = childIds.elements(); e.hasMoreElements();)
			copyTree((ObjectId) e.nextElement(), newId, new ObjectId(), null);
	}

	private void removeTree(ObjectId id) {
		// Removes children first, depth first; there is no save here, because callers save once
		// afterwards.
		for (Enumeration e = getChildIds(id).elements(); e.hasMoreElements();)
			removeTree((ObjectId) e.nextElement());
		_resourceInfos.remove(id);
		_parentIds.remove(id);
		_projectAclInfos.remove(id);
		_resourceParts.remove(id);
		File dir = getPartFile(id, null).getParentFile();
		File[] files = dir.listFiles();
		// The directory can only be deleted once its files are gone.
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		dir.delete();
	}

	/**
	 * remove a folder and all it holds; the parent's size and TOC are set right
	 */
	public synchronized void deleteFolder(ObjectId folderId) throws ResioXcp {
		// The parent is looked up before removal, because afterwards the folder's parent link is
		// gone and getParentId would report 39.
		ObjectId parentId = getParentId(folderId);
		removeTree(folderId);
		// Recounts the parent's entries, which also saves the catalog.
		determineFolderSize(getResourceInfo(parentId));
		ProjectManager.markFolderForRecache(parentId, "PrivServer::deleteFolder: ");
	}

	public synchronized void deleteResourceFromFolder(ObjectId folderId, ObjectId resourceId) throws ResioXcp {
		// The folder id is not consulted; the entry is removed wherever it sits.
		removeTree(resourceId);
		save();
	}

	/**
	 * replace the stored info; the id, type, size and times stay
	 */
	public synchronized void setResourceInfo(ObjectId folderId, ObjectId resourceId, ResourceInfo info) throws ResioXcp {
		ResourceInfo stored = getResourceInfo(resourceId);
		// These keys are copied from the stored info into the new one, so a client cannot change
		// them. A key the stored info lacks is removed from the new one, because put drops null.
		String[] kept = {"_resourceId", "_mimeType", "_size", "_timeResourceCreated", "_timeResourceModified"};
		for (int i = 0; i < kept.length; i++)
			info.put(kept[i], stored.get(kept[i]));
		_resourceInfos.put(resourceId, info);
		save();
	}

	public static String getPartName(String partName) {
		return (partName == null || partName.length() == 0 ? PRINCIPAL_PART : partName);
	}

	/**
	 * the file of a part: data.dir/<resourceId>/<part> (only the last name of a path a client sends as id or part)
	 */
	File getPartFile(ObjectId resourceId, String partName) {
		// Only the last name of each path is kept, so part "a/b" becomes file "b", and a null or
		// empty part becomes "cmap".
		return new File(new File(_dataDir, new File(resourceId.toString()).getName()), new File(getPartName(partName)).getName());
	}

	/**
	 * part name to MIME type
	 */
	public Hashtable getResourceParts(ObjectId resourceId) {
		Hashtable parts = (Hashtable) _resourceParts.get(resourceId);
		// Returns a copy, so callers may change it freely; an entry without parts gives an empty
		// table.
		return (parts == null ? new Hashtable() : (Hashtable) parts.clone());
	}

	/**
	 * the bytes of the thumbnail part, or null
	 */
	public byte[] getThumbnail(ObjectId resourceId) {
		try {
			// Any read failure, including a missing part, gives null.
			return Files.readAllBytes(getPartFile(resourceId, "thumbnail").toPath());
		} catch (IOException ioe) {
			return null;
		}
	}

	//  ---------------------------------------------------------------
	//	access lists
	//  ---------------------------------------------------------------
	public synchronized ProjectACL getProjectACL(ObjectId folderId) throws ResioXcp {
		ObjectId id = folderId;
		// Walks up until it reaches a folder that owns a list; the root always has one, and an
		// unknown id ends in 39 from getParentId.
		while (_projectAclInfos.get(id) == null)
			id = getParentId(id);
		return new ProjectACL((ProjectAclInfo) _projectAclInfos.get(id), id);
	}

	/**
	 * the access list in force: the folder's own, or its nearest ancestor's
	 */
	public ProjectAclInfo getProjectAclInfo(ObjectId folderId) throws ResioXcp {
		return getProjectACL(folderId).getProjectAclInfo();
	}

	/**
	 * a copy of the access list a new folder there inherits
	 */
	public ProjectAclInfo getDefaultProjectAclInfo(ObjectId folderId) throws ResioXcp {
		// Returns a clone, so the caller can edit the proposed list without changing the one in
		// force.
		return (ProjectAclInfo) getProjectAclInfo(folderId).clone();
	}

	public synchronized void setProjectAclInfo(ObjectId folderId, ProjectAclInfo projectAclInfo, int clientVersion) throws ResioXcp {
		// Old clients received the list without LDAP principals, so the LDAP principals of the
		// list in force are merged back before storing. For example, if the inherited list has
		// LDAP user L under read and the old client sends ann under read, both are stored.
		if (clientVersion < ResourceService.LDAP_VERSION_1)
			projectAclInfo.keepLDAPPrincipals(getProjectAclInfo(folderId));
		// The folder now owns this list, even if it inherited one before.
		_projectAclInfos.put(folderId, projectAclInfo);
		save();
	}

	public EffectivePermissions getEffectivePermissions(Vector accountsPasswords, ObjectId folderId, ProjectAclInfo projectAclInfo) throws ResioXcp {
		return getEffectivePermissions(accountsPasswords, (projectAclInfo != null ? projectAclInfo : getProjectAclInfo(folderId)));
	}

	public EffectivePermissions getEffectivePermissionsForNewFolder(Vector accountsPasswords, ObjectId folderId, ProjectAclInfo projectAclInfo) throws ResioXcp {
		return getEffectivePermissions(accountsPasswords, (projectAclInfo != null ? projectAclInfo : getDefaultProjectAclInfo(folderId)));
	}

	private EffectivePermissions getEffectivePermissions(Vector accountsPasswords, ProjectAclInfo projectAclInfo) {
		// Works on a clone, which is also what is returned, so the stored list is never altered.
		ProjectAclInfo copy = (ProjectAclInfo) projectAclInfo.clone();
		Vector principals = NewCmapACLManager.getPrincipals(accountsPasswords);
		Vector permissions = new Vector();
		for (int i = 0; i < ProjectAclInfo.PERMISSION_KEYS.length; i++) {
			// A key is added once, in PERMISSION_KEYS order, if any authenticated pair holds it:
			// ann with read and bob with read and admin give [read, admin]. Pairs that fail to
			// authenticate count for nothing.
			for (Enumeration e = principals.elements(); e.hasMoreElements();) {
				if (copy.hasPermission((UserPrincipal) e.nextElement(), ProjectAclInfo.PERMISSION_KEYS[i])) {
					permissions.addElement(ProjectAclInfo.PERMISSION_KEYS[i]);
					break;
				}
			}
		}
		return new EffectivePermissions(copy, permissions);
	}

	//  ---------------------------------------------------------------
	//	reading and writing
	//  ---------------------------------------------------------------
	/**
	 * open a token on a part (a URL id: on the URL) and return its reader; the principal part's
	 * reader holds one for each further part
	 */
	public ResourceReader getResourceReader(ObjectId folderId, ObjectId resourceId, String partName) throws ResioXcp {
		String part = getPartName(partName);
		InputStream in;
		long length;
		try {
			// A URL id is read over the network; its length is -1 when the server does not report
			// one.
			if (IOUtils.isURL(resourceId)) {
				URLConnection connection = new URI(resourceId.toString()).toURL().openConnection();
				in = connection.getInputStream();
				length = connection.getContentLengthLong();
			} else {
				in = new FileInputStream(getPartFile(resourceId, part));
				length = getPartFile(resourceId, part).length();
			}
		} catch (FileNotFoundException fnfe) {
			// A missing part file, or a URL connection that throws FileNotFoundException, becomes
			// 39 with the id and part; this catch must come before the general one.
			throw new ResioXcp(39, resourceId + ":" + part);
		} catch (Exception e) {
			throw new ResioXcp(65, e);
		}
		ResourceToken resourceToken = new ResourceToken(folderId, resourceId, part, in, length);
		// The token stays registered, holding its stream open, until releaseResourceToken is
		// called.
		_resourceTokens.put(resourceToken.getTokenId(), resourceToken);
		Hashtable secondaryResourceReaders = null;
		// Only the principal part of a stored resource gets readers for its other parts, each with
		// its own token. The recursion stops one level down because those parts are not the
		// principal one.
		if (part.equals(PRINCIPAL_PART) && !IOUtils.isURL(resourceId)) {
			secondaryResourceReaders = new Hashtable();
			for (Enumeration e = getResourceParts(resourceId).keys(); e.hasMoreElements();) {
				String secondaryPart = (String) e.nextElement();
				if (!secondaryPart.equals(PRINCIPAL_PART))
					secondaryResourceReaders.put(secondaryPart, getResourceReader(folderId, resourceId, secondaryPart));
			}
		}
		return new ResourceReader(resourceToken.getTokenId(), part, length, secondaryResourceReaders);
	}

	/**
	 * the open token, or null
	 */
	public ResourceToken getResourceToken(ObjectId tokenId) {
		return (ResourceToken) _resourceTokens.get(tokenId);
	}

	private ResourceToken getOpenResourceToken(ObjectId tokenId) throws ResioXcp {
		ResourceToken resourceToken = getResourceToken(tokenId);
		if (resourceToken == null)
			throw new ResioXcp(61, "no such token: " + tokenId);
		return resourceToken;
	}

	public byte[] readResourceBytes(ObjectId tokenId, int len) throws ResioXcp {
		// An unknown or already released token gives 61.
		return getOpenResourceToken(tokenId).read(len);
	}

	public byte[] readResourceBytes(ObjectId tokenId) throws ResioXcp {
		// Asks for as many bytes as an int can count; ResourceToken.read decides how much comes
		// back.
		return readResourceBytes(tokenId, Integer.MAX_VALUE);
	}

	public long getResourceLength(ObjectId tokenId) throws ResioXcp {
		// The length recorded when the token was opened.
		return getOpenResourceToken(tokenId).getLength();
	}

	public void releaseResourceToken(ObjectId tokenId) {
		// The token is removed before it is closed, so a second release of the same id finds
		// nothing and does nothing.
		ResourceToken resourceToken = (ResourceToken) _resourceTokens.remove(tokenId);
		if (resourceToken != null)
			resourceToken.close();
	}

	public void writeResourceBytes(ObjectId tokenId, byte[] bytes, int offset, int len) throws ResioXcp {
		WriteManager.writeResourceBytes(tokenId, bytes, offset, len);
	}

	//  ---------------------------------------------------------------
	//	locks
	//  ---------------------------------------------------------------
	public void unlockResource(LockToken lockToken) throws ResioXcp {
		// Only the current holder, matched by client id, may unlock; anyone else gets 61.
		_resourceLockManager.removeLock(getHeldLock(lockToken));
	}

	public void transferResourceLock(LockToken lockToken, ObjectId newClientId) throws ResioXcp {
		_resourceLockManager.transferLock(getHeldLock(lockToken), newClientId);
	}

	/**
	 * the lock the token names: same resource, same holder
	 */
	private LockToken getHeldLock(LockToken lockToken) throws ResioXcp {
		LockToken held = _resourceLockManager.getLock(lockToken.getServerId(), lockToken.getResourceId());
		// Objects.equals also lets two null client ids match.
		if (held == null || !Objects.equals(held.getLockInfo().getClientId(), lockToken.getLockInfo().getClientId()))
			throw new ResioXcp(61, "no such lock: " + lockToken);
		return held;
	}

	//  ---------------------------------------------------------------
	//	messages
	//  ---------------------------------------------------------------
	/**
	 * the client's queue of change events since its last poll
	 */
	public synchronized Vector getMessages(ObjectId clientId) {
		// Swaps in an empty queue and returns the old one in one step under the lock, so no event
		// is lost or returned twice. The first call registers the client and returns an empty
		// vector.
		Vector messages = (Vector) _messages.put(clientId, new Vector());
		return (messages == null ? new Vector() : messages);
	}

	/**
	 * post a change event to the queue of every client that has polled
	 */
	private synchronized Hashtable postMessage(String eventName, ObjectId folderId, ObjectId resourceId) {
		Hashtable event = new Hashtable();
		event.put("event.name", eventName);
		if (folderId != null)
			event.put("folder.id", folderId);
		if (resourceId != null)
			event.put("resource.id", resourceId);
		// Only clients that have polled receive events, and all their queues share the same event
		// table.
		for (Enumeration e = _messages.elements(); e.hasMoreElements();)
			((Vector) e.nextElement()).addElement(event);
		ResourceService.log("PrivServer: " + event, SharedInfo.getRequester());
		return event;
	}

	public void notifyServiceResourceAdded(ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		postMessage("added", folderId, resourceId);
	}

	public void notifyServiceResourceModified(ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		postMessage("modified", folderId, resourceId);
	}

	public void notifyServiceResourceReplaced(ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		postMessage("replaced", folderId, resourceId);
	}

	public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		postMessage("deleted", folderId, resourceId);
	}

	public void notifyServiceResourceDeleted(ObjectId folderId, ObjectId resourceId, boolean isFolder, Hashtable serviceParam) {
		// isFolder does not appear in the event.
		postMessage("deleted", folderId, resourceId);
	}

	public synchronized void notifyServiceResourceMoved(ObjectId srcFolderId, ObjectId dstFolderId, ObjectId resourceId, Hashtable serviceParam) {
		// src.folder.id is added after the event is already in every queue, because the queues
		// share the table. This method holds the lock, so no poll can take the event before the
		// key is there.
		postMessage("moved", dstFolderId, resourceId).put("src.folder.id", srcFolderId);
	}

	public void notifyServiceResourceInfoChanged(ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		postMessage("info.changed", folderId, resourceId);
	}

	public void notifyServiceProjectAclModified(ObjectId folderId) {
		postMessage("acl.modified", folderId, null);
	}

	public void notifyServiceResourceReaderRequested(ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		// Reader requests and reads are only logged; no event is queued for clients.
		ResourceService.log("PrivServer: reader requested for " + resourceId, SharedInfo.getRequester());
	}

	public void notifyServiceResourceRead(ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
		ResourceService.log("PrivServer: read " + resourceId, SharedInfo.getRequester());
	}
}
