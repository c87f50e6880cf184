/*
 * Routes client requests for a folder-and-resource store to handler methods and returns each
 * result, or any Throwable raised, as a Serializable reply. A request whose parameter is a
 * Hashtable is first enriched with the client version and decoded info objects, then dispatched on
 * its "function.name" string. Each handler pulls credentials from the ServiceRequest, checks a
 * permission on the relevant folder through NewCmapACLManager, then calls the shared PrivServer,
 * ProjectManager or WriteManager. Handlers that change content then recompute folder sizes, mark
 * folders for recache and notify other services. initService must run first, because it fills the
 * _privServer and _resourceLockManager fields that almost every handler uses. Writes run as a
 * begin call, any number of writePart calls, then a done call, all linked by one WriteToken.
 */
package nlk.resio;

import edu.uwf.io.CommHelper;
import edu.uwf.server.Service;
import edu.uwf.server.exception.ServiceXcp;
import edu.uwf.utils.SharedInfo;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.base.AccountManagerInfo;
import nlk.base.Authentication;
import nlk.base.ClientInfo;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;
import nlk.util.ExclusionKeys;
import nlk.util.IOUtils;
import nlk.util.InclusionKeys;

/**
 * Service that dispatches resource, folder, permission and lock requests.
 * Requests carrying a Hashtable service parameter are dispatched by the
 * "function.name" entry; the result (or the Throwable raised) is returned.
 **/
public class ResourceService extends Service {

    /**
     * Returns null, so this service supplies no attribute table.
     */
    public Hashtable getAttributes() {
	return null;
    }

    /**
     * Has no body, so stream-based requests get no handling here; every request this class handles
     * goes through requestToService.
     */
    public void handleRequest(CommHelper commHelper, boolean calledFromWithinSameVM) {
    }

    /**
     * Only ServiceRequest input is handled, and any other Serializable yields null. The reply is
     * whatever the chosen handler returns, and that may be an exception object rather than a
     * thrown one.
     */
    public Serializable requestToService(Serializable serializable, boolean calledFromWithinSameVM) {    	
    	final String LOG_PREFIX = "Resource::requestService: ";
    	
    	if (serializable instanceof ServiceRequest) {
    		ServiceRequest serviceRequest = (ServiceRequest) serializable;
    		Object serviceParam = serviceRequest.getServiceParam();
    		if (serviceParam instanceof ServiceRequestEvt) {
    			System.out.println(LOG_PREFIX + "calling handleServiceRequest");
    			// Event-style parameters get a ServiceRequestRepEvt reply from
    			// handleServiceRequestEvt.
    			return handleServiceRequestEvt((ServiceRequestEvt) serviceParam, calledFromWithinSameVM);
    		} else if (serviceParam instanceof Hashtable) {
    			return handleHashtable(serviceRequest, (Hashtable) serviceParam, calledFromWithinSameVM);
    		} else {
    			// An unsupported parameter type is reported by returning, not throwing, an
    			// InvalidParameterException named after the parameter's class.
    			System.out.println(LOG_PREFIX + "returning InvalidParameterException (" + serviceParam.getClass().getName() + ")");
    			return new InvalidParameterException(serviceParam.getClass().getName());
    		}
    	}
    	return null;
    }
    
    /**
     * Checks the request, converts a few entries of serviceParam in place, then picks the handler
     * by comparing "function.name" against the constants at the end of the class. serviceParam is
     * the same Hashtable the handlers read from, so the conversions made here are visible to every
     * handler and to the notification calls they make.
     */
    public Serializable handleHashtable(ServiceRequest serviceRequest, Hashtable serviceParam, boolean calledFromWithinSameVM) {
    	final String LOG_PREFIX = "RS:: ";
    	// requester comes from SharedInfo rather than from the request, and it is only used to tag
    	// log lines.
    	String requester = SharedInfo.getRequester();
    	//standard approach for handling request for Hashtable serviceParam
    	if (serviceRequest == null)
    		throw new NullPointerException("serviceRequest");
    	// This checks the request's own parameter, separately from the serviceParam argument, so a
    	// request with a missing parameter fails here even if a table was passed in.
    	if (serviceRequest.getServiceParam() == null) {
    		NullPointerException npe = new NullPointerException(LOG_PREFIX + "Expected to find a serviceParam in the ServiceRequest object.");
    		npe.printStackTrace();
    		throw npe;
    	}
    	// A missing function name raises NullPointerException. Like the checks above, it is thrown
    	// before the try block starts, so it propagates to the caller instead of being returned.
    	String serviceFunction = (String) serviceParam.get("function.name");
		if (serviceFunction == null)
    		throw new NullPointerException("serviceFunction");
		log(LOG_PREFIX + "function == " + serviceFunction, requester);

		/*
		 * transform special objects
		 */
		//LogicalOperationInfo
		String logicalOperationInfoString = (String) serviceParam.get("logical.operation.info");
		if (logicalOperationInfoString != null)
			serviceParam.put("logical.operation.info", new LogicalOperationInfo(logicalOperationInfoString));
		//clientVersion
		serviceParam.put("developer.client.version", new Integer(serviceRequest.getDeveloperVersion()));
		//clientInfo
		String clientInfoString = (String) serviceRequest.get("client.info");
		if (clientInfoString != null)
			serviceParam.put("client.info", new ClientInfo(clientInfoString));
	
		//call the corresponding methods
		try {
	    	// The comparisons are case-sensitive, except for the last four functions, which use
	    	// equalsIgnoreCase.
	    	if (serviceFunction.equals(GET_ROOT_RESOURCE_INFO))
				return getRootResourceInfo(serviceRequest, serviceParam);
	    	else if (serviceFunction.equals(REQUEST_PASSWORDS_VIA_EMAIL))
				return requestPasswordsViaEmail(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_ROOT_FOLDER_ID))
				return getRootFolderId(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_ROOT_FOLDER_TOC))
				return getRootFolderTOC(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_FOLDER_TOC))
				return getFolderTOC(serviceRequest, serviceParam);
			else if (serviceFunction.equals(CREATE_FOLDER))
				return createFolder(serviceRequest, serviceParam);
			else if (serviceFunction.equals(DELETE_FOLDER)) {
				// Handlers with no result report success as Boolean true; a failure reaches the
				// caller only through the catch below.
				deleteFolder(serviceRequest, serviceParam);
				return new Boolean(true);
			}
			else if (serviceFunction.equals(GET_PROJECT_ACL))
				return getProjectACL(serviceRequest, serviceParam);
			else if (serviceFunction.equals(SET_PROJECT_ACL_INFO)) {
				setProjectAclInfo(serviceRequest, serviceParam);
				return new Boolean(true);
			}
			else if (serviceFunction.equals(GET_PROJECT_ACL_INFO))
				return getProjectAclInfo(serviceRequest, serviceParam);
			else if (serviceFunction.equals(COPY_RESOURCE))
				return copyResource(serviceRequest, serviceParam);
			else if (serviceFunction.equals(MOVE_RESOURCE))
				return moveResource(serviceRequest, serviceParam);
			else if (serviceFunction.equals(DELETE_RESOURCE_FROM_FOLDER)) {
				deleteResourceFromFolder(serviceRequest, serviceParam);
				return new Boolean(true);
			}
			else if (serviceFunction.equals(GET_RESOURCE_INFO))
				return getResourceInfo(serviceRequest, serviceParam);
			else if (serviceFunction.equals(SET_RESOURCE_INFO)) {
				setResourceInfo(serviceRequest, serviceParam);
				return new Boolean(true);
			}
			else if (serviceFunction.equals(WRITE_RESOURCE_BYTES)) {
				writeResourceBytes(serviceRequest, serviceParam);
				return new Boolean(true);
			}
			else if (serviceFunction.equals(READ_RESOURCE_BYTES))
				return readResourceBytes(serviceRequest, serviceParam);
			else if (serviceFunction.equals(RELEASE_RESOURCE_TOKEN)) {
				releaseResourceToken(serviceRequest, serviceParam);
				return new Boolean(true);
			}
			else if (serviceFunction.equals(GET_RESOURCE_LENGTH))
				return new Long(getResourceLength(serviceRequest, serviceParam));
			else if (serviceFunction.equals(GET_RESOURCE_INFO_PATH_TO_RESOURCE))
				return getResourceInfoPathToResource(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_RESOURCE_READER))
				return getResourceReader(serviceRequest, serviceParam);
			else if (serviceFunction.equals(BEGIN_WRITING_RESOURCE))
				return beginWritingResource(serviceRequest, serviceParam);
			else if (serviceFunction.equals(BEGIN_REPLACING_RESOURCE))
				return beginReplacingResource(serviceRequest, serviceParam);
			else if (serviceFunction.equals(WRITE_PART)) {
				writePart(serviceRequest, serviceParam);
				return new Boolean(true);
			}
			else if (serviceFunction.equals(DONE_WRITING_RESOURCE))
				return doneWritingResource(serviceRequest, serviceParam);
			else if (serviceFunction.equals(DONE_REPLACING_RESOURCE))
				return doneReplacingResource(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_RESOURCE_PARTS))
				return getResourceParts(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_DEFAULT_PROJECT_ACL_INFO))
				return getDefaultProjectAclInfo(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_EFFECTIVE_PERMISSIONS))
				return getEffectivePermissions(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_EFFECTIVE_PERMISSIONS_FOR_NEW_FOLDER))
				return getEffectivePermissionsForNewFolder(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_PRINCIPAL))
				return (Serializable) getPrincipal(serviceRequest, serviceParam);
			else if (serviceFunction.equals(AUTHENTICATE_USER))
				return (Serializable) authenticateUser(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_PRINCIPALS))
				return getPrincipals(serviceRequest, serviceParam);
			else if (serviceFunction.equals(GET_SEARCH_FILTER_INFO))
				return getSearchFilterInfo();
			else if (serviceFunction.equals(GET_RESOURCE_LOCK))
				return getResourceLock(serviceRequest, serviceParam);
			else if (serviceFunction.equals(CREATE_RESOURCE_AND_GET_LOCK))
				return createResourceAndGetLock(serviceRequest, serviceParam);
			else if (serviceFunction.equals(RELEASE_RESOURCE_LOCK)) {
				releaseResourceLock(serviceRequest, serviceParam);
				return new Boolean(true);
			}		
			else if (serviceFunction.equalsIgnoreCase(TRANSFER_RESOURCE_LOCK)) {
				transferResourceLock(serviceRequest, serviceParam);
				return new Boolean(true);
			}		
			else if (serviceFunction.equalsIgnoreCase(POLL_FOR_MESSAGES))
				return pollForMessages(serviceRequest, serviceParam);
			else if (serviceFunction.equalsIgnoreCase(GET_METADATA))
				return getMetaData(serviceRequest, serviceParam);
			// Reached only when no branch matched. Code 49 with "Resource:<function>" tells the
			// caller which name was rejected.
			log(LOG_PREFIX + ": function '" + serviceFunction + "' not recognized.", requester);
			return new ResioXcp(49, getServiceName() + ":" + serviceFunction);
		} catch (Throwable t) {
			return t;
		}
    }

    //  --------------------------------------------------------------
    //	ServiceRequestEvt Handling
    //  --------------------------------------------------------------
    public Serializable handleServiceRequestEvt(ServiceRequestEvt sre, boolean calledFromWithinSameVM) {
    	// Always answers with an error; the function name is read only so it can be logged and put
    	// into the exception message.
    	final String LOG_PREFIX = "Resource::requestService: ";
    	String serviceFunction = null;
		String requester = null;
		try {
			// If reading the function fails, the catch below returns that Throwable instead of a
			// reply event.
			serviceFunction = sre.getServiceFunction();
			// no functions are supported here, so every request is reported as not recognized
			log(LOG_PREFIX + ": function '" + serviceFunction + "' not recognized.", requester);
			ServiceRequestRepEvt serviceRequestRepEvt = new ServiceRequestRepEvt();
			// The failure, with code 1, travels inside the reply event's _exception field rather
			// than as the returned object itself.
			ServiceXcp serviceXcp = new ServiceXcp(1, getServiceName() + ":" + serviceFunction);
			serviceRequestRepEvt._exception = serviceXcp;
			return serviceRequestRepEvt;  //we need to send ServiceRequestRepEvt back
    	} catch (Throwable t) {
    		return t;
    	}
    }
    
    public String getServiceName() {
    	// The name "Resource" also prefixes the messages of errors for unrecognised functions.
    	return SERVICE_NAME;
    }
    
    
    /**
     * get an edit lock on a resource; falls back to a restricted lock
     * when only annotate permission is granted and any lock is acceptable.
     */     
	private LockToken getResourceLock(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		final String LOG_PREFIX = "Resource::getResourceLock: ";
		String requester = SharedInfo.getRequester();

		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		// Only resource.id and lock.info shape the lock; the resource's parent folder is where
		// permissions are checked.
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		ObjectId resourceId = (ObjectId)serviceParam.get("resource.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		LockInfo lockInfo = (LockInfo)serviceParam.get("lock.info");
		// A missing LockInfo is replaced by a fresh one, so the null test on lockInfo below always
		// passes and only clientId decides whether a client id is stamped.
		if (lockInfo == null)
			lockInfo = new LockInfo();
		
		// Permissions are checked on the parent folder, not on the resource itself.
		ObjectId folderId = ProjectManager.getParentId(resourceId);
		if(lockInfo != null && clientId != null)
		    lockInfo.setClientId(clientId);
		Principal principal;
		try {
		    // An edit lock needs add_modify_delete_resources on the folder. On success, createLock
		    // either makes a new lock or takes over one whose holder has timed out.
		    principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "add_modify_delete_resources", folderId);
		    log(LOG_PREFIX + "checkPermission for folderId " + folderId + " returned Principal " + principal, requester);
		    return createLock(serverId, resourceId, lockInfo);
		} catch(ResioXcp px) {
		    // The fallback applies only to ResioXcp code 55 with lock.type exactly "ANY_LOCK".
		    // Example: a caller with annotate but not edit rights who asks for ANY_LOCK gets a
		    // restricted lock, while the same caller without that lock type gets the code 55
		    // exception rethrown. Any other code is rethrown too.
		    if(px.getCode() == 55 && "ANY_LOCK".equals(serviceParam.get("lock.type"))) {
			    // If the annotate check also fails, its exception leaves the method uncaught.
			    principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "annotate", folderId);
			    log(LOG_PREFIX + "checkPermission for folderId " + folderId + " returned Principal " + principal, requester);
				return createRestrictedLock(serverId, resourceId, lockInfo);
			} else
			    throw px;
		}
	}
    
	/**
	 * Adds the proposed resource's info to folder.id and then locks it for the calling client,
	 * after a single permission check on that folder.
	 */
	private LockToken createResourceAndGetLock(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		final String LOG_PREFIX = "Resource::createResourceAndGetLock: ";
		String requester = SharedInfo.getRequester();
		
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		ResourceInfo proposedResourceInfo = (ResourceInfo)serviceParam.get("resource.info");
		LockInfo lockInfo = (LockInfo)serviceParam.get("lock.info");
		if (lockInfo == null)
			lockInfo = new LockInfo();
		
		// The check runs before anything is added, so a denied caller leaves the folder unchanged.
		Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "add_modify_delete_resources", folderId);
		log(LOG_PREFIX + "checkPermission for folderId " + folderId + " returned Principal " + principal, requester);
		
		if(lockInfo != null && clientId != null)
		    lockInfo.setClientId(clientId);
		// addResourceInfo throws NullPointerException when folder.id or resource.info is absent.
		// The lock then uses the id carried by proposedResourceInfo after it has been added.
		addResourceInfo(folderId, proposedResourceInfo);
		return createLock(serverId, proposedResourceInfo.getResourceId(), lockInfo);
	}
	     
    /**
     * retrieve the root folder's TOC
     */     
	private Serializable getRootFolderTOC(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		String LOG_PREFIX = "Resource::getRootFolderTOC: ";
		String requester = SharedInfo.getRequester();

		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		
		// Writes the root id into the shared serviceParam under folder.id, overriding any folder
		// the caller sent, then reuses getFolderTOC for the keys, the permission check and the
		// caching.
		serviceParam.put("folder.id", _privServer.getRootFolderId());
		return getFolderTOC(serviceRequest, serviceParam);
	}
    
    /**
     * retrieve a folder's TOC
     */     
	private Serializable getFolderTOC(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		String LOG_PREFIX = "Resource::getFolderTOC: ";

		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		
		// Keys are chosen as follows. With neither list sent, a copy of ResourceInfo's
		// pre-thumbnail keys is used as inclusion keys. An inclusion list wins even if exclusion
		// keys were also sent. Otherwise the exclusion list is used.
		Vector inclusionKeys = (Vector)serviceParam.get("inclusion.keys");
		Vector exclusionKeys = (Vector)serviceParam.get("exclusion.keys");
		Vector keys;
		if (inclusionKeys == null && exclusionKeys == null) {
		    System.out.println(LOG_PREFIX + "both inclusionKeys and exclusionKeys == null.");
		    // The static key list is cloned before wrapping, so the InclusionKeys gets a separate
		    // Vector rather than ResourceInfo's own.
		    keys = new InclusionKeys((Vector)ResourceInfo.getPreThumbnailKeys().clone());
		} else if (inclusionKeys != null) {
		    System.out.println(LOG_PREFIX + "inclusionKeys != null.");
		    // Each inclusion key is printed to standard output, one per line, for tracing.
		    for(Enumeration e = inclusionKeys.elements(); e.hasMoreElements();) {
			System.out.println(e.nextElement());
		    }
		    keys = new InclusionKeys(inclusionKeys);
		} else {
		    keys = new ExclusionKeys(exclusionKeys);
		}
	
		// The read check runs before any cache lookup, so a denied caller gets the exception and
		// no TOC.
		NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "read", folderId);
		try {
		    // Any exception from the cache lookup, not only a miss, leads to the fallbacks below.
		    return ProjectManager.getCachedFolderTOC(folderId, keys);
		} catch(Exception ecm) {
		    ecm.printStackTrace();
		    // cache miss: build the TOC directly, then fall back to the server's TOC
		    try {
		    	// This path still applies the chosen keys; the last fallback passes only the
		    	// folder id.
		    	return new FolderTOCSerialized(folderId, keys, 4, true);
		    } catch(Exception ecm2) {
				ecm2.printStackTrace();
				return _privServer.getFolderTOC(folderId);
			}
		}
	}

    /**
     * retrieve multiple resources' metadata in one request.
     * Returns a Vector of Hashtable objects.
     */     
	private Serializable getMetaData(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");

		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		// resource.ids must hold ObjectIds. folder.id is read, but the permission check uses each
		// resource's own parent.
		Vector resourceIds = (Vector)serviceParam.get("resource.ids");
		Vector inclusionKeys = (Vector)serviceParam.get("inclusion.keys");
		Vector results = new Vector();
		// Without inclusion keys nothing is looked up, and an empty Vector is returned before
		// resource.ids is touched.
		if(inclusionKeys == null) {
		    return results;
		}
		Principal principal = null;
		// Builds one Hashtable per id, in the order of resource.ids, each starting with its
		// Resource-Id entry.
		for(int i = 0; i < resourceIds.size(); i++) {
		    ObjectId resourceId = (ObjectId)resourceIds.elementAt(i);
		    Hashtable resourceMetaData = new Hashtable();
		    resourceMetaData.put("Resource-Id", resourceId);
		    ResourceInfo resourceInfo = null;
		    try {
				ObjectId parentId = ProjectManager.getParentId(resourceId);
				// A resource with no parent is the root, and its info is returned without a
				// permission check.
				if(parentId == null) {
				    resourceInfo = _privServer.getRootResourceInfo();
				} else {
				    principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "read", parentId);
				    resourceInfo = _privServer.getResourceInfo(resourceId);
				}
				// Status starts as "Modified"; it may change to "Pending-Thumbnail" below or be
				// replaced by an exception.
				resourceMetaData.put("Status", "Modified");
				resourceMetaData.put("Last-Modified", resourceInfo.get("_timeResourceModified"));
				for(Enumeration e = inclusionKeys.elements(); e.hasMoreElements();) {
				    String key = (String)e.nextElement();
				    Object o = null;
				    // The _thumbnail key, matched ignoring case, is fetched from the server
				    // instead of from the info table, and a pending thumbnail changes Status.
				    if(key.equalsIgnoreCase("_thumbnail")) {
						o = _privServer.getThumbnail(resourceInfo.getResourceId());
						if(ProjectManager.pendingThumbnail(resourceInfo.getResourceId()))
						    resourceMetaData.put("Status", "Pending-Thumbnail");
				    } else {
						o = resourceInfo.get(key);
					}
				    // Keys with no value are left out, so callers must treat a missing key as no
				    // data.
				    if(o != null)
						resourceMetaData.put(key, o);
				}
		    } catch(Exception ex) {
		    	// A failure for one resource is stored as its Status value instead of aborting the
		    	// batch, and entries put before the failure stay in that table. Example: for ids
		    	// [a, b] where the read check on b's parent fails, the second table holds
		    	// Resource-Id b and the exception as Status.
		    	resourceMetaData.put("Status", ex);
		    }
		    results.addElement(resourceMetaData);
		}
		return results;
	}
	
    
    /**
     * create a folder
     * Returns a ResourceInfo object.
     */     
	public ResourceInfo createFolder(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		String requester = SharedInfo.getRequester();
	    
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		ResourceInfo proposedResourceInfo = (ResourceInfo)serviceParam.get("resource.info");
		ProjectAclInfo projectAclInfo = (ProjectAclInfo)serviceParam.get("project.acl.info");
	    
		// folder.id names the parent in which the new folder is created, and the caller needs
		// add_folder there.
		checkCreateFolderPermission(ln, pw, primaryAccountsPasswords, folderId);
		// project.acl.info may be passed along for the new folder. The returned info, not the
		// proposed one, supplies the new id.
		ResourceInfo returnRI = _privServer.createFolder(folderId, proposedResourceInfo, projectAclInfo);
			
		//notify services
		_privServer.notifyServiceResourceAdded(folderId, returnRI.getResourceId(), serviceParam);
			
		//determine folder size
		ResourceInfo folderInfo = _privServer.getResourceInfo(folderId);
		// The parent's size is recomputed before the recache mark and the size test below.
		_privServer.determineFolderSize(folderInfo);
	
		// The parent's cached TOC is marked stale, so later listings show the new folder.
		ProjectManager.markFolderForRecache(folderId, "Resource::createFolder: ");
		
		// For any parent other than the root, a size of exactly 1 after the add means the folder
		// just went from empty to non-empty, so the grandparent's cache is marked too. Example:
		// the first subfolder created in an empty folder F gives size 1 and recaches F's parent; a
		// second gives 2 and does not.
		if (!folderId.equals(_privServer.getRootFolderId())) {
			ResourceInfo folderIdInfo = _privServer.getResourceInfo(folderId);
			if (folderIdInfo.getResourceSize() == 1) {
				// A failure here is only printed; the folder already exists and the result is
				// still returned.
				try {
					ProjectManager.markFolderForRecache(ProjectManager.getParentId(folderId), "Resource::createFolder: ");
					log("Resource::createFolder: Marked a folder for recaching, because we added the first resource to a child folder of the root, and the folder is now non-empty.", requester);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
		return returnRI;
	}
	/**
	 * True only when the folder's parent equals the root id. A folder without a parent, including
	 * the root itself, and any lookup error both give false.
	 */
	private boolean isChildOfRoot(ObjectId folderId) {
		try {
		    ObjectId parentId = ProjectManager.getParentId(folderId);
		    return (parentId == null ? false : parentId.equals(_privServer.getRootFolderId()));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
    
    /**
     * set a folder's project aclinfo
     */     
    public void setProjectAclInfo(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		ProjectAclInfo projectAclInfo = (ProjectAclInfo)serviceParam.get("project.acl.info");
		
		// Only an administrator of the folder may change its ACL, and the check throws before
		// anything is written.
		NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), folderId);
		// The client version set by handleHashtable is passed to the server along with the new
		// ACL.
		int developerClientVersion = getClientVersion(serviceParam);
		_privServer.setProjectAclInfo(folderId, projectAclInfo, developerClientVersion);
		// Other services are told about the change only after it is stored.
		_privServer.notifyServiceProjectAclModified(folderId);
    }
    
    /**
     * retrieve project acl for a folder
     * Returns a ServiceResponse holding the ProjectACL and the principal.
     */     
	private ServiceResponse getProjectACL(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		
		// The principal returned by the administrator check is sent back in the ServiceResponse
		// next to the ACL.
		Principal principal = NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), folderId);
		ProjectACL projectACL = _privServer.getProjectACL(folderId);
		ServiceResponse serviceResponse = new ServiceResponse();
		serviceResponse.setPrincipal(principal);
		serviceResponse.setReturnValue(projectACL);
		return serviceResponse;
    }

    /**
     * retrieve a folder's project aclinfo
     * Returns a ProjectAclInfo object.
     */     
	public ProjectAclInfo getProjectAclInfo(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		final String LOG_PREFIX = "Resource::getProjectAclInfo: ";
	    
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
	
		// The administrator check runs first, so a non-admin gets that failure even when the
		// version checks would also reject.
		NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), folderId);
		ProjectAclInfo returnPACLI = null;
		int clientVersion = getClientVersion(serviceParam);
		// An LDAP-only server refuses clients older than LDAP_VERSION_1 (5) with code 58 and
		// detail "6". Example: a version 4 client on an LDAP-only server is refused here; version
		// 5 or above passes.
		if (clientVersion < LDAP_VERSION_1 && Authentication.onlyModeSupported(Authentication.AUTHENTICATION_LDAP)) {
			throw new ResioXcp(58, "6");
		}
		returnPACLI = _privServer.getProjectAclInfo(folderId);
		// The cleansing below works on a clone, not on the object the server returned.
		returnPACLI = (ProjectAclInfo) returnPACLI.clone();
		// Keys are cleansed for the client's version before the mixed-mode check counts
		// administrators.
		returnPACLI.cleansePermissionsKeys(clientVersion);
		//this is in the case where the server is in 'mixed' mode, and the client is older than LDAP_VERSION_1
		if (clientVersion < LDAP_VERSION_1 && Authentication.onlyModeSupported(Authentication.AUTHENTICATION_LDAP) == false) {
			// On a server that also allows other modes, an older client is refused only when
			// cleansing leaves zero admin principals; with at least one, the cleansed info is
			// returned.
			if (returnPACLI.getNumberOfAdminPrincipals() == 0)
				throw new ResioXcp(58, "6");
		}
		return returnPACLI;
	}
	public ProjectAclInfo getDefaultProjectAclInfo(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		final String LOG_PREFIX = "Resource::getDefaultProjectAclInfo: ";
		String requester = SharedInfo.getRequester();
	    
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
	
		// The defaults are fetched, and the version rules below applied, before any permission
		// check; the add_folder check comes last.
		ProjectAclInfo returnPACLI = _privServer.getDefaultProjectAclInfo(folderId);

		int clientVersion = getClientVersion(serviceParam);
		// Clients at version 5 and above skip all of this. For older clients, LDAP-only servers
		// always refuse. Servers that support LDAP among other modes refuse only when the defaults
		// contain at least one LDAP principal.
		if (clientVersion < LDAP_VERSION_1) {
			log(LOG_PREFIX + "clientVersion == " + clientVersion, requester);
			if (Authentication.onlyModeSupported(Authentication.AUTHENTICATION_LDAP)) {
				log(LOG_PREFIX + "Since we are LDAP-only, we will throw an exception.", requester);
				throw new ResioXcp(58, "6");
			} else {
				log(LOG_PREFIX + "defaultProjectAclInfo.getNumberOfLDAPPrincipals() == " + returnPACLI.getNumberOfLDAPPrincipals(), requester);
				if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP) && returnPACLI.getNumberOfLDAPPrincipals() > 0) {
					log(LOG_PREFIX + "Since we are a mixed mode server, and since the number of LDAPPrincipals is > 0, we will throw an exception.", requester);
					throw new ResioXcp(58, "6");
				}
			}
		}
		// Defaults are returned only to callers who may create a folder in folder.id.
		checkCreateFolderPermission(ln, pw, primaryAccountsPasswords, folderId);
		return returnPACLI;
	}

    /**
     * copy a resource
     * Returns a ResourceInfo object
     */     
    private ResourceInfo copyResource(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
    	String LOG_PREFIX = "Resource::copyResource: ";
    	String requester = SharedInfo.getRequester();
    	log(LOG_PREFIX, requester);
    	
    	//has the resource already been copied over?
    	boolean replacing = false;
    	
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId) serviceParam.get("server.id");
		String dstAcctsPasswordsNode = (String)serviceParam.get("dst.account");
		String dstSaPassword = (String)serviceParam.get("dst.password");
		String srcAcctsPasswordsNode = (String)serviceParam.get("src.account");
		String srcSaPassword = (String)serviceParam.get("src.password");
		ObjectId srcResourceId = (ObjectId) serviceParam.get("src.resource.id");
		ObjectId dstFolderId = (ObjectId) serviceParam.get("dst.folder.id");
		ResourceInfo riCopy = (ResourceInfo) serviceParam.get("dst.resource.info");
		// overwrite is required; a missing entry throws NullPointerException here, and
		// handleHashtable returns that exception to the caller.
		boolean overwrite = ((Boolean)serviceParam.get("overwrite")).booleanValue();

		// The source folder is looked up from the resource id, not taken from the request.
		ObjectId srcFolderId = ProjectManager.getParentId(srcResourceId);
		// Both rights are required before anything is copied: read on the source folder and
		// add_modify_delete_resources on the destination.
		NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "read", srcFolderId);
		NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "add_modify_delete_resources", dstFolderId);
		
		try {
			// The caller's proposed info is cloned so the copy step works on its own instance. If
			// cloning fails, the original object is used.
			riCopy = (ResourceInfo) riCopy.clone();
		} catch (CloneNotSupportedException cnse) {
			cnse.printStackTrace();
		}
		
	    // A conflicting id in the destination counts as a replacement only when its file already
	    // exists. This flag chooses between the replaced and added notifications.
	    ObjectId proposedResourceId = _privServer.findConflictingResourceId(dstFolderId, riCopy);
	    if (proposedResourceId != null && ProjectManager.resourceFileExists(proposedResourceId)) {
		 replacing = true;
	    }
	    // The final argument is true here and false in moveResource.
	    ResourceInfo riNew = _privServer.copyOrMoveResource(srcResourceId, dstFolderId, riCopy, proposedResourceId, overwrite, true);
	    ObjectId newResourceId = riNew.getResourceId();
		// Notifications use the parent looked up from the new id rather than dst.folder.id.
		ObjectId myDstFolderId = ProjectManager.getParentId(newResourceId);
	    if(replacing) {
			_privServer.notifyServiceResourceReplaced(myDstFolderId, newResourceId, serviceParam);
	    } else {
			_privServer.notifyServiceResourceAdded(myDstFolderId, newResourceId, serviceParam);
	    }
	    // The size update, the recache and the first-item rule work as in createFolder, applied to
	    // the destination.
	    _privServer.determineFolderSize(_privServer.getResourceInfo(dstFolderId));
		ProjectManager.markFolderForRecache(dstFolderId, "Resource::copyResource: ");
		if (!dstFolderId.equals(_privServer.getRootFolderId())) {
			ResourceInfo riDstFolder = _privServer.getResourceInfo(dstFolderId);
			if (riDstFolder.getResourceSize() == 1) {
				try {
					ProjectManager.markFolderForRecache(ProjectManager.getParentId(dstFolderId), "Resource::copyResource: ");
					log("Resource::copyResource: Marked a folder for recaching, because we added the first resource to a child folder of the root, and that child folder is now non-empty.", requester);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	    return riNew;
    }
    
    /**
     * move a resource
     * Returns a ResourceInfo object
     */     
    private ResourceInfo moveResource(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		final String LOG_PREFIX = "Resource::moveResource: ";
		String requester = SharedInfo.getRequester();
	    
		//has the resource already been copied over?
		boolean replacing = false;
	    
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId) serviceParam.get("server.id");
		String dstAcctsPasswordsNode = (String)serviceParam.get("dst.account");
		String dstSaPassword = (String)serviceParam.get("dst.password");
		String srcAcctsPasswordsNode = (String)serviceParam.get("src.account");
		String srcSaPassword = (String)serviceParam.get("src.password");
		ObjectId srcFolderId = (ObjectId) serviceParam.get("src.folder.id");
		ObjectId srcResourceId = (ObjectId) serviceParam.get("src.resource.id");
		ObjectId dstFolderId = (ObjectId) serviceParam.get("dst.folder.id");
		// As in copyResource, overwrite must be present.
		boolean overwrite = ((Boolean)serviceParam.get("overwrite")).booleanValue();
		
		// src.folder.id is read, but the checks use the parent found from the resource id.
		ObjectId parentId = ProjectManager.getParentId(srcResourceId);
		Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "read", parentId);
		ResourceInfo riSrc = _privServer.getResourceInfo(parentId, srcResourceId);
		// Folders (MIME major type x-nlk-project) need folder rights. At the source that means
		// modify_delete_folder on the parent or admin of the folder; at the destination it means
		// add_folder. Other resources need add_modify_delete_resources on both folders.
		if(riSrc.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {
		    log(LOG_PREFIX + "Since " + ProjectManager.findPathnameNoXcp(srcResourceId) + " is a folder, we are checking folder perms.",  requester);
		    checkDeleteFolderPermission(ln, pw, primaryAccountsPasswords, parentId, srcResourceId);
		    checkCreateFolderPermission(ln, pw, primaryAccountsPasswords, dstFolderId);
		} else {
		    log(LOG_PREFIX + "Since " + ProjectManager.findPathnameNoXcp(srcResourceId) + " is NOT a folder, we are checking resource perms.", requester);
		    principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "add_modify_delete_resources", parentId);
		    principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "add_modify_delete_resources", dstFolderId);
		}
	
		ResourceInfo riNew = null;
		
		ResourceInfo riCopy = null;
		try {
			// The source's own info is cloned here, because the move request carries no
			// destination info; if cloning fails, the uncloned info is fetched again.
			riCopy = (ResourceInfo) _privServer.getResourceInfo(null, srcResourceId).clone();
		} catch (CloneNotSupportedException cnse) {
			cnse.printStackTrace();//not cloneable
			riCopy = _privServer.getResourceInfo(null, srcResourceId);
		}
		
		// Replacement is detected exactly as in copyResource.
		ObjectId proposedResourceId = _privServer.findConflictingResourceId(dstFolderId, riCopy);
		if (proposedResourceId != null && ProjectManager.resourceFileExists(proposedResourceId) == true) {
			replacing = true;
		}
		
		// The source parent is captured before the move, while the resource is still in that
		// folder.
		ObjectId srcParentId = ProjectManager.getParentIdNoXcp(srcResourceId);
		riNew = _privServer.copyOrMoveResource(srcResourceId, dstFolderId, riCopy, proposedResourceId, overwrite, false);
		
		// A move onto an existing resource is announced as a replace at the destination and a
		// delete at the source. Before the delete, logical.operation.info is rewritten to a local
		// "move" that references the replaced resource, so the delete notification carries the new
		// location. Otherwise a single moved notification is sent.
		if (replacing) {
			_privServer.notifyServiceResourceReplaced(dstFolderId, proposedResourceId, serviceParam);
			ResourceReference rr = new ResourceReference(_privServer.getServerId(), dstFolderId, proposedResourceId);
			serviceParam.put("logical.operation.info", new LogicalOperationInfo("move", "local", null, rr));
			_privServer.notifyServiceResourceDeleted(srcParentId, srcResourceId, serviceParam);
		} else {
			_privServer.notifyServiceResourceMoved(srcParentId, dstFolderId, srcResourceId, serviceParam);	    
		}
	    // Both the source folder and the destination are resized, printed and marked for recache.
	    _privServer.determineFolderSize(_privServer.getResourceInfo(parentId));
	    _privServer.determineFolderSize(_privServer.getResourceInfo(dstFolderId));
	    System.out.println(LOG_PREFIX + "srcFolderSize now " + _privServer.getResourceInfo(parentId).getResourceSize());
	    System.out.println(LOG_PREFIX + "dstFolderSize now " + _privServer.getResourceInfo(dstFolderId).getResourceSize());
        ProjectManager.markFolderForRecache(parentId, "Resource::moveResource: ");
        ProjectManager.markFolderForRecache(dstFolderId, "Resource::moveResource: ");
	    // Unlike the other handlers, the grandparent rule here applies only when one of the two
	    // folders is a direct child of root. A source size of 0 means that folder just became
	    // empty, and a destination size of 1 means it just became non-empty; each case recaches
	    // that folder's parent. Example: moving the only file of A into an empty B, both children
	    // of root, marks root twice.
	    if (isChildOfRoot(parentId)  ||  isChildOfRoot(dstFolderId)) {
	    	ResourceInfo riSrcFolder = _privServer.getResourceInfo(parentId);
	    	ResourceInfo riDstFolder = _privServer.getResourceInfo(dstFolderId);
	    	if (riSrcFolder.getResourceSize() == 0   ||   riDstFolder.getResourceSize() == 1) {
		    	try {
					if (riSrcFolder.getResourceSize() == 0) {
						ProjectManager.markFolderForRecache(ProjectManager.getParentId(parentId), "Resource::moveResource: ");
						log("Resource::moveResource: Marked a folder for recaching, because we deleted the last resource from a child folder of the root, and that child folder is now empty.", requester);
					}
					if (riDstFolder.getResourceSize() == 1) {
						ProjectManager.markFolderForRecache(ProjectManager.getParentId(dstFolderId), "Resource::moveResource: ");
						log("Resource::moveResource: Marked a folder for recaching, because we added the first resource to a child folder of the root, and that child folder is now non-empty.", requester);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
	    	}
	    }
		//return the new information to the requester
		return riNew;
    }
    
    /**
     * get the ResourceInfo object for a resource
     * Returns a ResourceInfo object.
     */     
    private ResourceInfo getResourceInfo(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		String requester = SharedInfo.getRequester();
	    
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		ObjectId resourceId = (ObjectId)serviceParam.get("resource.id");
	
		// The root has no parent, so its info is returned through getRootResourceInfo with no read
		// check.
		ObjectId folderId = ProjectManager.getParentId(resourceId);
		if (folderId == null) {
			return getRootResourceInfo(serviceRequest, serviceParam);
		} else {
			// A non-root resource needs read on its parent.
			Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "read", folderId);
			log("Resource::getResourceInfo: checkPermission for folderId " + folderId + " returned Principal " + principal, requester);
	
			return _privServer.getResourceInfo(folderId, resourceId);
		}
    }

    /**
     * set the ResourceInfo object for a resource
     */     
	private void setResourceInfo(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		String requester = SharedInfo.getRequester();
	    
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		ObjectId resourceId = (ObjectId)serviceParam.get("resource.id");
		ResourceInfo resourceInfo = (ResourceInfo)serviceParam.get("resource.info");
		
		// The original info is captured before the update, so listeners can be given both
		// versions.
		ResourceInfo origResourceInfo = _privServer.getResourceInfo(null, resourceId);
		ObjectId folderId = null;
		try {
		    folderId = ProjectManager.getParentId(resourceId);
		} catch(ResioXcp rx) {
		    // Code 39 from the parent lookup ends the call silently, leaving the resource
		    // unchanged.
		    if(rx.getCode() == 39)
			return;
		}
	
		Principal principal = null;
   
		// For folders, modify_delete_folder on the parent is tried first. Any failure there falls
		// back to an administrator check on the folder itself.
		if (origResourceInfo.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {
		    try {
				principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "modify_delete_folder", folderId);
				log("Resource::setResourceInfo: checkPermission (MODIFY_DELETE_FOLDER_PERMISSION) returned principal " + principal, requester);
		    } catch(Throwable t1) {
			    principal = null;
		    }
		    if(principal == null) {
				Principal principal2 =  NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), resourceId);
				log("Resource::setResourceInfo: checkAdministrator (MODIFY_DELETE_FOLDER_PERMISSION) returned principal " + principal2, requester);
		    }
		} else {
		    // Ordinary resources need add_modify_delete_resources on their parent.
		    principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "add_modify_delete_resources", folderId);
		    log("Resource::setResourceInfo: checkPermission (MODIFY_DELETE_RESOURCES_PERMISSION) returned principal " + principal, requester);
		}
		
		_privServer.setResourceInfo(folderId, resourceId, resourceInfo);
		// The parent is looked up again after the update, and that id is used for the recache and
		// the notification.
		ObjectId realFolderId = ProjectManager.getParentId(resourceId);
	    ProjectManager.markFolderForRecache(realFolderId, "Resource::setResourceInfo: ");
		// The before and after versions go into serviceParam under src.resource.info and
		// dst.resource.info for the listeners.
		serviceParam.put("src.resource.info", origResourceInfo);
		serviceParam.put("dst.resource.info", resourceInfo);
		_privServer.notifyServiceResourceInfoChanged(realFolderId, resourceId, serviceParam);
    }

    /**
     * delete a resource
     */     
    private void deleteResourceFromFolder(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
    	String requester = SharedInfo.getRequester();
    	
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		ObjectId resourceId = (ObjectId)serviceParam.get("resource.id");
		// The info is read before deletion and stored under resource.info.key, so listeners still
		// have it after the resource is gone.
		ResourceInfo ri = _privServer.getResourceInfo(null, resourceId);
	
		ObjectId folderId = null;
		
		try {
		    folderId = ProjectManager.getParentId(resourceId);
		} catch(ResioXcp rx) {
		    if(rx.getCode() == 39)
			return;
		}
		
		serviceParam.put("resource.info.key", ri);
			
		// Folders go through deleteFolder, which makes its own permission check. The boolean in
		// the deleted notification is true on this branch and false on the other.
		if (ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {
			deleteFolder(serviceRequest, serviceParam);
			_privServer.notifyServiceResourceDeleted(folderId, resourceId, true, serviceParam);
		} else {
			// Non-folders need add_modify_delete_resources on the parent before removal.
			Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "add_modify_delete_resources", folderId);
			_privServer.deleteResourceFromFolder(folderId, resourceId);
			_privServer.notifyServiceResourceDeleted(folderId, resourceId, false, serviceParam);
	
		}
	
		// After either branch, the parent is resized and recached. For a non-root parent, a size
		// of 0 means it just became empty, so its own parent is recached too.
		ResourceInfo folderInfo = _privServer.getResourceInfo(folderId);
		_privServer.determineFolderSize(folderInfo);
		ProjectManager.markFolderForRecache(folderId, "Resource::deleteResourceFromFolder: ");
		if (!folderId.equals(_privServer.getRootFolderId())) {
			ResourceInfo riFolderId = _privServer.getResourceInfo(folderId);
			if (riFolderId.getResourceSize() == 0) {
				try {
					ProjectManager.markFolderForRecache(ProjectManager.getParentId(folderId), "Resource::deleteResourceFromFolder: ");
					log("Resource::deleteResourceFromFolder: Marked a folder for recaching, because we deleted the last resource from a child folder of the root and that child folder is now empty.", requester);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * delete a folder
     */     
    public void deleteFolder(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
	
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		// resource.id names the folder to delete, and its parent is where the permission is
		// checked.
		ObjectId resourceId = (ObjectId)serviceParam.get("resource.id");
	
		ObjectId folderId = null;
		
		try {
		    folderId = ProjectManager.getParentId(resourceId);
		} catch(ResioXcp rx) {
		    // Code 39 from the parent lookup ends the call without deleting anything.
		    if(rx.getCode() == 39)
			return;
		}
		// Passes when the caller has modify_delete_folder on the parent or, failing that,
		// administers the folder itself.
		checkDeleteFolderPermission(ln, pw, primaryAccountsPasswords, folderId, resourceId);
		_privServer.deleteFolder(resourceId);
    }

    /**
     * return a reader for a resource (or one of its parts)
     */     
	private ResourceReader getResourceReader(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		ObjectId resourceId = (ObjectId)serviceParam.get("resource.id");
		String partName = (String)serviceParam.get("part.name");
	
	
		// URL resource ids skip the parent lookup, the read check and the reader-requested
		// notification, and the reader is fetched with folder.id as the caller sent it.
		if(!IOUtils.isURL(resourceId)) {
		    folderId = ProjectManager.getParentId(resourceId);
		    Principal principal = NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "read", folderId);
		    _privServer.notifyServiceResourceReaderRequested(folderId, resourceId, serviceParam);
		}
		// For stored resources, the reader is fetched only after the read check has passed.
		ResourceReader resourceReader = _privServer.getResourceReader(folderId, resourceId, partName);
		int developerClientVersion = 0;
		if (serviceRequest != null)
			developerClientVersion = serviceRequest.getDeveloperVersion();
		if (resourceReader != null) {
			// clients up to version 5 don't get the html secondary readers
			if (developerClientVersion <= 5) {
				// The removal changes the reader's own secondary table, so the html entries are
				// missing from the object sent back.
				Hashtable secondaryResourceReaders = resourceReader.getSecondaryResourceReaders();
				if (secondaryResourceReaders != null) {
					secondaryResourceReaders.remove("htmltext");
					secondaryResourceReaders.remove("htmljpeg");
				}
			}
		}

		return resourceReader;
	}

    /**
     * begin writing a resource
     */     
    public WriteToken beginWritingResource(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
    	final String LOG_PREFIX = "Resource::beginWritingResource: ";
    	String requester = SharedInfo.getRequester();
    	log(LOG_PREFIX, requester);    	
    	
		boolean savePrincipalPart = true;
		
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		ResourceInfo resourceInfo = (ResourceInfo)serviceParam.get("resource.info");
		Boolean _savePrincipalPart = (Boolean) serviceParam.get("save.principal.part");
		Boolean _containsEmptyCmap = (Boolean) serviceParam.get("contains.empty.cmap");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		
		// save.principal.part defaults to true when absent.
		if (_savePrincipalPart != null)
			savePrincipalPart = _savePrincipalPart.booleanValue();
		log(LOG_PREFIX + "savePrincipalPart == " + savePrincipalPart, requester);
		// Saving the principal part needs add_modify_delete_resources; a save that leaves the
		// principal part out needs only annotate.
		if (savePrincipalPart) {
		    NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "add_modify_delete_resources", folderId);
		    log(LOG_PREFIX + "They have WRITE perms, so we will proceed to save.", requester);
		} else {
		    NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "annotate", folderId);
		    log(LOG_PREFIX + "They have ANNOTATE perms, so we will proceed to save.", requester);
		}
	
		// contains.empty.cmap is passed as a Boolean that may be null. The returned WriteToken
		// must accompany the later writePart and doneWritingResource calls.
		WriteToken wt = WriteManager.beginWritingResource(folderId, resourceInfo, _containsEmptyCmap);
		return wt;
    }
    
    /**
     * begin a replacing resource
     */     
	public WriteToken beginReplacingResource(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
    	final String LOG_PREFIX = "Resource::beginReplacingResource: ";
    	String requester = SharedInfo.getRequester();

		boolean savePrincipalPart = true;
		
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		Boolean _savePrincipalPart = (Boolean) serviceParam.get("save.principal.part");
		ResourceInfo resourceInfo = (ResourceInfo)serviceParam.get("resource.info");
	
		// preserved.id names the resource being replaced, and it is passed to WriteManager
		// together with the new info.
		ObjectId idToBeReplaced = (ObjectId)serviceParam.get("preserved.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
		Boolean _containsEmptyCmap = (Boolean) serviceParam.get("contains.empty.cmap");
		
		if (_savePrincipalPart != null)
			savePrincipalPart = _savePrincipalPart.booleanValue();
		log(LOG_PREFIX + "savePrincipalPart == " + savePrincipalPart, requester);
		// Uses the same permission split as beginWritingResource. Here folder.id serves only this
		// check and is not passed to WriteManager.
		if (savePrincipalPart) {
		    NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "add_modify_delete_resources", folderId);
		    log(LOG_PREFIX + "They have WRITE perms, so we will proceed to save.", requester);
		} else {
		    NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "annotate", folderId);
		    log(LOG_PREFIX + "They have ANNOTATE perms, so we will proceed to save.", requester);
		}

		// The write is finished by doneReplacingResource using the returned token.
		WriteToken wt = WriteManager.beginReplacingResource(resourceInfo, idToBeReplaced, _containsEmptyCmap);
		return wt;
    }

	/**
     * write a part of a resource
     */    
	public void writePart(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		WriteToken wt = (WriteToken)serviceParam.get("write.token");
		String partName = (String)serviceParam.get("part.name");
		String mimeTypeStr = (String)serviceParam.get("mime.typeStr");
		Object data = serviceParam.get("data");
		// No credential check is made here. The write.token from beginWritingResource or
		// beginReplacingResource selects the write, and each call adds one named part with its
		// MIME type string and data.
		WriteManager.writePart(wt, partName, mimeTypeStr, data);
	}
	
	/**
     * get the parts of a resource
     * Returns a Hashtable.
     */     
    public Hashtable getResourceParts(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		ObjectId resourceId = (ObjectId)serviceParam.get("resource.id");
		// The root (no parent) is listed without a read check; other resources need read on their
		// parent.
		ObjectId folderId = ProjectManager.getParentId(resourceId);
		if (folderId != null)
			NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "read", folderId);
		return _privServer.getResourceParts(resourceId);
    }

	/**
	 * get EffectivePermissions
	 */ 
	public EffectivePermissions getEffectivePermissions(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		int developerClientVersion = getClientVersion(serviceParam);
    	// Applies the same LDAP-only version rule as getProjectAclInfo, but here it runs before
    	// any credential check.
    	if (developerClientVersion < LDAP_VERSION_1  &&  Authentication.onlyModeSupported(Authentication.AUTHENTICATION_LDAP))  {
			throw new ResioXcp(58, "6");
		}
		ProjectAclInfo projectAclInfo = (ProjectAclInfo)serviceParam.get("project.acl.info");
		
		// The merged credential list is built once and used for both the administrator check and
		// the permission computation.
		Vector accountsPasswords = addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords);
		Principal principal = NewCmapACLManager.checkAdministrator(accountsPasswords, folderId);
		EffectivePermissions effectivePermissions = _privServer.getEffectivePermissions(accountsPasswords, folderId, projectAclInfo);
		// The returned object's ACL keys are cleansed for the client version before it is sent
		// back.
		effectivePermissions._projectAclInfo.cleansePermissionsKeys(developerClientVersion);
		return effectivePermissions;
	}
	
	/**
	 * get EffectivePermissions For New Folder
	 */ 
	public EffectivePermissions getEffectivePermissionsForNewFolder(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		ObjectId folderId = (ObjectId)serviceParam.get("folder.id");
		ProjectAclInfo projectAclInfo = (ProjectAclInfo)serviceParam.get("project.acl.info");
		
		Vector accountsPasswords = addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords);
		// Needs add_folder on the parent rather than admin rights, and applies no version check or
		// key cleansing.
		Principal principal = NewCmapACLManager.checkPermission(accountsPasswords, "add_folder", folderId);
		EffectivePermissions effectivePermissions = _privServer.getEffectivePermissionsForNewFolder(accountsPasswords, folderId, projectAclInfo);
		return effectivePermissions;
	}

	/**
	 * get Principal
	 */ 
	public Principal getPrincipal(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String userFriendlyName = (String)serviceParam.get("user.friendly.name");

		// Each account/password pair is a two-element Vector. Pairs are tried in list order, with
		// the request's own user.id pair first.
		Vector accountsPasswords = addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords);
		Enumeration e = accountsPasswords.elements();
		String ln0 = null;
		String pw0 = null;
		Vector accountPassword = null;
		while (e.hasMoreElements()) {
			accountPassword = (Vector) e.nextElement();
			ln0 = (String) accountPassword.elementAt(0);
			pw0 = (String) accountPassword.elementAt(1);
			try {
				return Authentication.getPrincipal(userFriendlyName, ln0, pw0);
			} catch (ResioXcp rx) {
				// Code 55 moves on to the next pair only when one remains; on the last pair, or
				// for any other code, the exception is rethrown. Example: with pairs [p1, p2], if
				// p1 fails with 55 and p2 succeeds, p2's result is returned; if p2 also fails with
				// 55, that exception is rethrown.
				if (rx.getCode() == 55  &&   e.hasMoreElements() == true) {
					continue;
				} else {
					throw rx;
				}
			}
		}
		// Reached only when the list is empty.
		throw new ResioXcp(55, new AccessDeniedXcp());
	}
	
	/**
	 * authenticate user
	 */ 
	public Principal authenticateUser(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		// Unlike the other handlers, the first pair comes from account and password in
		// serviceParam, not from the request's user.id.
		String ln = (String)serviceParam.get("account");
		String pw = (String)serviceParam.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");

		Vector accountsPasswords = addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords);
		Enumeration e = accountsPasswords.elements();
		String ln0 = null;
		String pw0 = null;
		Vector accountPassword = null;
		while (e.hasMoreElements()) {
			accountPassword = (Vector) e.nextElement();
			ln0 = (String) accountPassword.elementAt(0);
			pw0 = (String) accountPassword.elementAt(1);
			// guest/guest pairs are skipped, so they can never authenticate through this path.
			if (ln0.equals("guest") && pw0.equals("guest"))
				continue;
			try {
				return Authentication.authenticateUser(ln0, pw0);
			} catch (ResioXcp rx) {
				// Every code 55 failure moves on, even on the last pair. When all pairs are used
				// up, the result is code 57 "invalid credentials".
				if (rx.getCode() == 55) {
					continue;
				} else {
					throw rx;
				}
			}
		}
		throw new ResioXcp(57, "invalid credentials");
	}
	
	/**
	 * get Principals
	 */ 
	public Vector getPrincipals(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		SearchFilter searchFilter = (SearchFilter)serviceParam.get("search.filter");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");

		Vector accountsPasswords = addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords);
		Enumeration e = accountsPasswords.elements();
		String ln0 = null;
		String pw0 = null;
		Vector accountPassword = null;
		while (e.hasMoreElements()) {
			accountPassword = (Vector) e.nextElement();
			ln0 = (String) accountPassword.elementAt(0);
			pw0 = (String) accountPassword.elementAt(1);
			try {
				Enumeration principals = Authentication.getPrincipals(searchFilter, ln0, pw0);
				// A guest/guest pair that finds nothing does not end the search, and the next pair
				// is tried. If it was the last pair, the loop ends and code 55 is thrown.
				if (ln0.equals("guest") && pw0.equals("guest") && principals.hasMoreElements() == false) {
					continue;
				}
				// The enumeration is copied into a Vector so it can be returned as a serializable
				// reply.
				Vector v = new Vector();
				while (principals.hasMoreElements())
					v.addElement(principals.nextElement());
				return v;
			} catch (ResioXcp rx) {
				// Follows the same code 55 rule as getPrincipal.
				if (rx.getCode() == 55  &&  e.hasMoreElements() == true) {
					continue;
				} else {
					throw rx;
				}
			}
		}
		throw new ResioXcp(55, new AccessDeniedXcp());
	}
	
	/**
	 * get SearchFilterInfo
	 */ 
	public SearchFilterInfo getSearchFilterInfo() {
		return Authentication.getSearchFilterInfo();
	}

    /**
     * signal that writing a resource is complete
     * Returns a ResourceInfo object
     */     
    public ResourceInfo doneWritingResource(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		String LOG_PREFIX = "Resource::doneWritingResource: ";
		String requester = SharedInfo.getRequester();
    	
	    log(LOG_PREFIX, requester);
	    
		boolean riExists = false;
		
		// Whether the file exists is checked before the write is finished, so it shows whether
		// this save overwrote an existing resource. That result picks the modified or added
		// notification.
		WriteToken wt = (WriteToken)serviceParam.get("write.token");
		if (resourceFileExists(wt) == true) {
			riExists = true;
		}
	    
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		
		// No permission check is repeated here, because the rights were checked in
		// beginWritingResource.
		ResourceInfo riNew = WriteManager.doneWritingResource(wt, (Hashtable)serviceParam.get("parts.to.delete"));
		ObjectId resourceId = riNew.getResourceId();
		ObjectId folderId = ProjectManager.getParentId(resourceId);
		if(riExists)
			_privServer.notifyServiceResourceModified(folderId, resourceId, serviceParam);
		else
			_privServer.notifyServiceResourceAdded(folderId, resourceId, serviceParam);

		// URL resources skip the folder size, recache and first-item steps, which apply only to
		// stored folders.
		if (IOUtils.isURL(resourceId) == false) {
			_privServer.determineFolderSize(_privServer.getResourceInfo(folderId));
			ProjectManager.markFolderForRecache(folderId, "Resource::doneWritingResource: ");
			if (!folderId.equals(_privServer.getRootFolderId())) {
				ResourceInfo riFolderId = _privServer.getResourceInfo(folderId);
				if (riFolderId.getResourceSize() == 1) {
					try {
						ProjectManager.markFolderForRecache(ProjectManager.getParentId(folderId), "Resource::doneWritingResource: ");
						log("Resource::doneWritingResource: Marked a folder for recaching, because we added the first resource to a child folder of the root, and that child folder is now non-empty.", requester);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The byte count and write time come from SharedInfo. Bytes divided by milliseconds gives
		// bytes per ms, which is logged as KBytes/sec, and integer division drops the fraction.
		// Example: 50000 bytes in 200 ms logs 250. With a time of 0 the rate is left out, which
		// avoids dividing by zero.
		String msg = "Saved " + ProjectManager.getPathname(resourceId);
			long writeTime = SharedInfo.getWriteTime();
			int bytesWritten = SharedInfo.getNumBytesWritten();
			if (writeTime  > 0) {
				long kbps = bytesWritten / writeTime;
				msg += " (" + bytesWritten + " bytes in " + writeTime + " ms. -- " +  kbps + "KBytes/sec)";
			} else {
				msg += " (" + bytesWritten + " bytes in " + writeTime + " ms.)";
			}
		log(LOG_PREFIX + msg, requester);

		return riNew;
    }
    
    /**
     * signal that a replacing resource is complete
     * Returns a ResourceInfo object
     */     
    public ResourceInfo doneReplacingResource(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		String LOG_PREFIX = "Resource::doneReplacingResource: ";
		String requester = SharedInfo.getRequester();
		
		log(LOG_PREFIX, requester);
		
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		
		// No permission check is repeated here, because the rights were checked in
		// beginReplacingResource. The result is always announced as a replace.
		ResourceInfo riNew = WriteManager.doneReplacingResource((WriteToken)serviceParam.get("write.token"), (Hashtable)serviceParam.get("parts.to.delete"));
		ObjectId resourceId = riNew.getResourceId();
		ObjectId folderId = ProjectManager.getParentId(resourceId);
		_privServer.notifyServiceResourceReplaced(folderId, resourceId, serviceParam);
		_privServer.determineFolderSize(_privServer.getResourceInfo(folderId));
		ProjectManager.markFolderForRecache(folderId, "Resource::doneReplacingResource: ");
		if (!folderId.equals(_privServer.getRootFolderId())) {
			ResourceInfo riFolderId = _privServer.getResourceInfo(folderId);
			if (riFolderId.getResourceSize() == 1) {
				try {
					ProjectManager.markFolderForRecache(ProjectManager.getParentId(folderId), "Resource::doneReplacingResource: ");
					log("Resource::doneReplacingResource: Marked a folder for recaching, because we added the first resource to a child folder of the root, and that child folder is now non-empty.", requester);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The log message is built as in doneWritingResource.
		String msg = "Saved " + ProjectManager.getPathname(resourceId);
			long writeTime = SharedInfo.getWriteTime();
			int bytesWritten = SharedInfo.getNumBytesWritten();
			if (writeTime  > 0) {
				long kbps = bytesWritten / writeTime;
				msg += " (" + bytesWritten + " bytes in " + writeTime + " ms. -- " +  kbps + "KBytes/sec)";
			} else {
				msg += " (" + bytesWritten + " bytes in " + writeTime + " ms.)";
			}
		log(LOG_PREFIX + msg, requester);

		return riNew;
    }
     
    //  ---------------------------------------------------------------
    //	locking helpers
    //  ---------------------------------------------------------------
    private LockToken createLock(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) throws ResourceAlreadyLockedXcp {
    	final String LOG_PREFIX = "Resource::createLock: ";
    	String requester = SharedInfo.getRequester();
    	
    	log(LOG_PREFIX, requester);
    	
        LockToken rel = null;
	   
		// lockInfo must not be null; getResourceLock and createResourceAndGetLock always pass one.
		ObjectId clientId = lockInfo.getClientId();
		rel = _resourceLockManager.getLock(serverId, resourceId);
		if(rel != null) {
			log(LOG_PREFIX + "An EditLock already exists on resourceId " + resourceId, requester);
			ObjectId oldClientId = rel.getLockInfo().getClientId();
		    // A live holder keeps the lock, and the caller gets ResourceAlreadyLockedXcp carrying
		    // the holder's LockInfo. An expired holder's lock is transferred to the new client and
		    // its existing token returned, so the caller's own LockInfo is not stored in it.
		    if(_resourceLockManager.timedOut(oldClientId) == false) {
				log(LOG_PREFIX + "And the old client " + oldClientId + " has not expired (so he retains the EditLock).", requester);
				log(LOG_PREFIX + "Throwing a ResourceAlreadyLockedXcp back to newClientId " + clientId, requester);
				throw new ResourceAlreadyLockedXcp(resourceId.toString(), rel.getLockInfo());
		    }
		    log(LOG_PREFIX + "But the old client " + oldClientId + " has expired.", requester);
		    log(LOG_PREFIX + "Transferring the EditLock from old clientId " + oldClientId + " to newClientId " + clientId, requester);
		
			_resourceLockManager.transferLock(rel, clientId);
		} else {
	    	log(LOG_PREFIX + "No EditLock exists for resourceId " + resourceId + " so we'll create one.", requester);
			try {
		    	rel = _resourceLockManager.createLock(serverId, resourceId, lockInfo);
			} catch(DuplicateElementXcp dex) {
		    	log(LOG_PREFIX + "UNEXPECTED ERROR: We thought we could create the EditLock for resourceId " + resourceId, requester);
		    	rel = _resourceLockManager.getLock(serverId, resourceId);
		    	throw new ResourceAlreadyLockedXcp(resourceId.toString(), rel.getLockInfo());
			}
		}
    	log(LOG_PREFIX + "Setting the access time for newClientId '" + clientId + "'", requester);
	
		// store a snapshot of the resource's info in the lock
		if (rel.getLockInfo() != null) {
			try {
				ResourceInfo ri = _privServer.getResourceInfo(null, resourceId);
				if (ri != null) {
					ResourceInfo riClone = null;
					try {
						riClone = (ResourceInfo) ri.clone();
						rel.getLockInfo().setResourceInfo(riClone);
						log(LOG_PREFIX + "Updated the LockInfo's resourceInfo.", requester);
						log(LOG_PREFIX + "ri.getTimeModifiedRef    == " + ri.getTimeResourceModifiedRef(), requester);
						log(LOG_PREFIX + "clone.getTimeModifiedRef == " + riClone.getTimeResourceModifiedRef(), requester);
					} catch (CloneNotSupportedException cnse) {
						cnse.printStackTrace();
						log(LOG_PREFIX + "ERROR: failed to clone the ResourceInfo returned by _privServer.getResourceInfo for resourceId " + resourceId, requester);
					}
				} else {
					log(LOG_PREFIX + "ERROR: _privServer.getResourceInfo returned null for resourceId " + resourceId, requester);
				}			
			} catch (ResioXcp rx) {
				rx.printStackTrace();
				log(LOG_PREFIX + "ERROR: Failed when calling _privServer.getResourceInfo for resourceId " + resourceId, requester);
			}
		}
	
		return rel;
    }
    
    /**
     * Follows the same rules as createLock, including taking over an expired holder's lock, and
     * then marks the returned token restricted.
     */
    private LockToken createRestrictedLock(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo) throws ResourceAlreadyLockedXcp {
    	String requester = SharedInfo.getRequester();
		LockToken rel = createLock(serverId, resourceId, lockInfo);
		rel.setRestricted();
		return rel;
    }
    
    /**
     * Throws a NullPointerException naming whichever argument is missing before it calls
     * ProjectManager.addResourceInfoToFolder.
     */
    private void addResourceInfo(ObjectId folderId, ResourceInfo resourceInfo)   throws ResioXcp {
	    
		if (folderId == null) {
		    throw new NullPointerException("folderId");
		} else  if (resourceInfo == null) {
		    throw new NullPointerException("resourceInfo");
		}
	
		ProjectManager.addResourceInfoToFolder(folderId, resourceInfo);
    }    

	private void releaseResourceLock(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		final String LOG_PREFIX = "Resource::releaseResourceLock: ";
		String requester = SharedInfo.getRequester();
		
		// No credential check is made here; the lock.token is passed to the server to unlock.
		LockToken lockToken = (LockToken)serviceParam.get("lock.token");
		log(LOG_PREFIX + "lockToken == " + lockToken, requester);
		_privServer.unlockResource(lockToken);
	}
	
	private void transferResourceLock(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		final String LOG_PREFIX = "Resource::transferResourceLock: ";
		// Reached through a case-insensitive match, this moves the given lock to new.client.id
		// without a credential check.
		LockToken lockToken = (LockToken) serviceParam.get("lock.token");
		ObjectId newClientId = (ObjectId) serviceParam.get("new.client.id");
		_privServer.transferResourceLock(lockToken, newClientId);
	}
	
	private Vector pollForMessages(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		final String LOG_PREFIX = "Resource::pollForMessages: ";
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		// Records the poll time for the requesting client before collecting its messages.
		_resourceLockManager.updatePollTime(clientId);
		return _privServer.getMessages(clientId);
	}
    
	private ResioXcp convertToResio(Throwable t) {
	// Delegates to ResioXcp.convertToResio.
	return ResioXcp.convertToResio(t);
    }

    /**
     * get the ResourceInfo object for the root resource
     * Returns a ResourceInfo object.
     */     
    private ResourceInfo getRootResourceInfo(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
	
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");

		// Returns the root info with no permission check.
		this.getRootFolderId(serviceRequest, serviceParam);
		return _privServer.getRootResourceInfo();
    }

    /**
     * request that passwords for a folder be sent by e-mail
     * Returns a Hashtable.
     */     
    private Hashtable requestPasswordsViaEmail(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
    	String LOG_PREFIX = "Resource::requestPasswordsViaEmail (1): ";
    	String requester = SharedInfo.getRequester();

    	// debugPrintln logs only when _debug is true.
    	debugPrintln(LOG_PREFIX, requester);
    	
		ObjectId folderId = (ObjectId) serviceParam.get("folder.id");
		String acctMgrInfoStr = (String)serviceParam.get("account.manager.info.string");
	
	    debugPrintln(LOG_PREFIX + "acctMgrInfoStr sent by client is " + acctMgrInfoStr, requester);
		
		// The account manager info arrives as a string and is parsed into an AccountManagerInfo
		// here; no credential check is made.
		return PasswordRequestor.requestPasswordsViaEmail(folderId, new AccountManagerInfo(acctMgrInfoStr));
    }
    
    /**
     * get the folderId object for the root folder
     * Returns a folderId object.
     */     
    private ObjectId getRootFolderId(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");
	
		// Returns the root id to any caller, with no permission check.
		return _privServer.getRootFolderId();
    }
    
    private Vector getResourceInfoPathToResource(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
		String acctsPasswordsNode = (String)serviceParam.get("account");
		String saPassword = (String)serviceParam.get("password");

		ObjectId resourceId = (ObjectId)serviceParam.get("resource.id");
		// The read check is skipped for the root, and the server builds the path from the resource
		// id alone.
		ObjectId folderId = ProjectManager.getParentId(resourceId);
		if (folderId != null)
			NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, primaryAccountsPasswords), "read", folderId);
		return _privServer.getResourceInfoPathToResource(null, resourceId);
    }
    
    private void writeResourceBytes(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");

		ObjectId tokenId = (ObjectId)serviceParam.get("token.id");
		byte[] bytes = (byte[])serviceParam.get("bytes");
		// offset and len are required Integers, and they are passed as they stand with token.id
		// and the bytes. No credential check is made here.
		int offset = ((Integer)serviceParam.get("offset")).intValue();
		int len = ((Integer)serviceParam.get("len")).intValue();
		_privServer.writeResourceBytes(tokenId, bytes, offset, len);
    }
    
    private byte[] readResourceBytes(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");

		ObjectId tokenId = (ObjectId)serviceParam.get("token.id");
		Integer len = (Integer) serviceParam.get("len");
		ResourceToken resourceToken = _privServer.getResourceToken(tokenId);
		if (resourceToken != null) {
		    // A read notification is sent only when the token is for the principal part, meaning a
		    // part name that is null, empty or "cmap". Other parts are read without notice.
		    if ((resourceToken.getPartName() == null || resourceToken.getPartName().equals("cmap") || (resourceToken.getPartName().length() == 0))) {
		    	_privServer.notifyServiceResourceRead(resourceToken.getFolderId(), resourceToken.getResourceId(), serviceParam);
		    }
		}
		// When len is present its count is passed to the server; otherwise the one-argument read
		// is used.
		if (len != null) {
			return _privServer.readResourceBytes(tokenId, len.intValue());
		} else {
			return _privServer.readResourceBytes(tokenId);
		}
    }
    
    private void releaseResourceToken(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");

		ObjectId tokenId = (ObjectId)serviceParam.get("token.id");
		// Frees the token named by token.id, with no credential check.
		_privServer.releaseResourceToken(tokenId);
    }
    
    private long getResourceLength(ServiceRequest serviceRequest, Hashtable serviceParam) throws ResioXcp {
		ObjectId clientId = (ObjectId)serviceRequest.get("client.id");
		Vector primaryAccountsPasswords = (Vector)serviceRequest.get("accounts.list");
		String ln = (String)serviceRequest.get("user.id");
		String pw = (String)serviceRequest.get("password");
		ObjectId serverId = (ObjectId)serviceParam.get("server.id");
	
		ObjectId tokenId = (ObjectId)serviceParam.get("token.id");
		// The length is read through the token, with no credential check.
		return _privServer.getResourceLength(tokenId);
    }
    
    
    
    /**
     * Computed once per instance at construction, this is true only when the app settings exist
     * and contain a client.id entry.
     */
    private boolean _clientIdKeyExists = (PrivServer.getAppSettings() == null ? false : (PrivServer.getAppSettings().get("client.id") == null ? false : true));
    
    //this method does not create objects, it retrieves references to existing ones.
    public boolean initService() {
		// Must run before any request is handled; until then _privServer is null and every handler
		// that uses it fails.
		_privServer = PrivServer.getPrivServer();
		_resourceLockManager = _privServer.getResourceLockManager();
		return true;
    }
    
	public void restartService() {
	}
    
	/**
	 * Always false, so this service never reports itself ready to stop.
	 */
	public boolean okToStopService() {
		return false;
    }

    public String getServiceType() {
	// Reports the service type string "cmapV3".
	return "cmapV3";
    }
    
    
    
    
    //  ---------------------------------------------------------------
    //	UTILITY
    //  ---------------------------------------------------------------
	private void debugPrintln(String s, String requester) { 
	if (_debug == true) log(s, requester);
    }
    
    /**
     * Off by default, so debugPrintln output is suppressed.
     */
    private boolean _debug = false;
    
    public boolean resourceFileExists(WriteToken wt) {
    	// A token with no resource id yet counts as having no existing file.
    	ObjectId resourceId = WriteManager.getResourceId(wt);
		if (resourceId == null) {
		    return false;
		} else {
		    return ProjectManager.resourceFileExists(resourceId);
		}
    }
    /**
     * return the value for the operation type
     */
    public String getOperationType(Hashtable anevt) {
		// Falls back to OPERATION_TYPE_UNKNOWN when the table has no operation.type entry.
		String operationType = (String) anevt.get(OPERATION_TYPE_KEY);
		if (operationType == null) {
		    operationType = OPERATION_TYPE_UNKNOWN;
		}
		return operationType;
    }
    
    public int getClientVersion(Hashtable serviceParam) {
    	// A missing version counts as 0, which is below LDAP_VERSION_1, so the client is treated
    	// as an old one.
    	Integer version = (Integer) serviceParam.get("developer.client.version");
    	int clientVersion = 0;
    	if (version != null)
    		clientVersion = version.intValue();
    	return clientVersion;
    }
    
    
       /**
     * add the user.id and password to an accounts/passwords list
     */
    public static Vector addToAccountsPasswordsList(String ln, String pw, Vector v) {
	// With ln or pw null, v is returned as given, possibly null. Otherwise every copy of the [ln,
	// pw] pair is removed from v itself, and a new Vector is returned with that pair first.
	// Example: for ln "a", pw "b" and v [[c,d],[a,b]], v becomes [[c,d]] and the result is
	// [[a,b],[c,d]].
	if (ln != null &&  pw != null) {
	    Vector u = new Vector();
	    u.addElement(ln); 
	    u.addElement(pw);
	    if (v == null) {
			v = new Vector();
	    } else {
			// Vector equality compares elements, so any earlier [ln, pw] pair matches u.
			while (v.contains(u) == true) {
				v.remove(u);
			}
	    }
	    Vector w = new Vector(v.size() + 1);
	    w.addElement(u);
	    w.addAll(v);
	    v = w;
	}
	return v;
    }
    
    private Principal checkCreateFolderPermission(String ln, String pw, Vector v, ObjectId folderId) throws ResioXcp {
		// Merges the request's own pair into the list and checks add_folder on the given folder.
		return NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, v), "add_folder", folderId);
    }
    
    private Principal checkDeleteFolderPermission(String ln, String pw, Vector v, 
					      ObjectId parentId,
					      ObjectId folderId) throws ResioXcp {
		Principal principal = null;
		// Any Throwable from the modify_delete_folder check on the parent is swallowed, and a null
		// result is treated the same way. Either case falls through to the administrator check on
		// the folder, and only that check's failure reaches the caller.
		try {
			principal =  NewCmapACLManager.checkPermission(addToAccountsPasswordsList(ln, pw, v), "modify_delete_folder", parentId);
		} catch(Throwable rx) {
		    principal = null;
		}
		if(principal == null) {
		    principal =  NewCmapACLManager.checkAdministrator(addToAccountsPasswordsList(ln, pw, v), folderId);
		}
		return principal;
    }

	public static void log(String s, String serviceName, String serviceCmd, String requester) {
        try {
    		StringBuffer sb = new StringBuffer();
    		sb.append("[");
    		// SimpleDateFormat keeps internal state while formatting, so the shared formatter is
    		// locked for each call.
    		synchronized (_dateFormatter) {
    			sb.append(_dateFormatter.format(new Date()));
    		}
    		sb.append("] ");
    		if(requester != null) {
    			sb.append(requester).append(" ");
    		}
    		// The output is "[time] requester message", followed by " to service: name" and ",
    		// command: cmd" when those are non-null. The time is written as day/month
    		// name/year:hour:minute:second.
    		sb.append(s);
        	if (serviceName != null) 
        		sb.append(" to service: ").append(serviceName);
        	if (serviceCmd != null)
        		sb.append(", command: ").append(serviceCmd);
        	System.out.println(sb);
        } catch (Throwable t) {
        	t.printStackTrace();
        }
    }
	public static void log(String s, String requester) { log(s, null, null, requester); }
    /**
     * Shared by every log call; see the lock in log.
     */
    public static final SimpleDateFormat _dateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
    
    /**
     * This is the key read by getOperationType, and the OPERATION_TYPE values below are the
     * entries it is compared with.
     */
    public static final String OPERATION_TYPE_KEY = "operation.type";
    public static final String OPERATION_TYPE_COPY = "operation.copy";
    public static final String OPERATION_TYPE_MOVE = "operation.move";
    public static final String OPERATION_TYPE_UNKNOWN = "operation.unknown";
    public static final String OPERATION_TYPE_INPLACE = "operation.inplace";
    public static final ObjectId EXTERNAL_FOLDER_ID = new ObjectId("external-folder");
    /**
     * Set by initService and null until then.
     */
    protected PrivServer _privServer = null;
    protected ResourceLockManager _resourceLockManager;
    public static final String SERVICE_NAME = "Resource";
    /**
     * Function names compared with function.name in handleHashtable.
     */
    public static final String CREATE_RESOURCE_AND_GET_LOCK = "CreateResourceAndGetLock";
    public static final String GET_EDIT_LOCK = "GetEditLock";
    public static final String GET_RESOURCE_LOCK = "GetResourceLock";
    public static final String RELEASE_RESOURCE_LOCK = "ReleaseResourceLock";
    public static final String GET_RESOURCE_READER = "GetResourceReader";
    public static final String POLL_FOR_MESSAGES = "PollForMessages";
    public static final String TRANSFER_RESOURCE_LOCK = "TransferResourceLock";
    public static final String REMOVE_RESOURCE = "RemoveResource";
    public static final String GET_ROOT_RESOURCE_INFO = "getRootResourceInfo";
	public static final String GET_ROOT_FOLDER_ID = "getRootFolderId";
    public static final String GET_ROOT_FOLDER_TOC = "getRootFolderTOC";
    public static final String GET_FOLDER_TOC = "getFolderTOC";
    public static final String CREATE_FOLDER = "createFolder";
    public static final String RENAME_FOLDER = "renameFolder";
    public static final String DELETE_FOLDER = "deleteFolder";
    public static final String GET_PROJECT_ACL = "getProjectACL";
    public static final String SET_PROJECT_ACL = "setProjectACL";
    public static final String SET_PROJECT_ACL_INFO = "setProjectAclInfo";
    public static final String GET_PROJECT_ACL_INFO = "getProjectAclInfo";
    public static final String COPY_RESOURCE = "copyResource";
    public static final String MOVE_RESOURCE = "moveResource";
    public static final String DELETE_RESOURCE_FROM_FOLDER = "deleteResourceFromFolder";
    public static final String GET_RESOURCE_INFO = "getResourceInfo";
    public static final String SET_RESOURCE_INFO = "setResourceInfo";
    public static final String WRITE_RESOURCE_BYTES = "writeResourceBytes";
    public static final String READ_RESOURCE_BYTES = "readResourceBytes";
    public static final String RELEASE_RESOURCE_TOKEN = "releaseResourceToken";
    public static final String GET_RESOURCE_LENGTH = "getResourceLength";
    public static final String GET_RESOURCE_INFO_PATH_TO_RESOURCE = "getResourceInfoPathToResource";
    public static final String BEGIN_WRITING_RESOURCE = "BeginWritingResource";
    public static final String BEGIN_REPLACING_RESOURCE = "beginReplacingResource";
    public static final String WRITE_PART = "writePart";
    public static final String DONE_WRITING_RESOURCE = "doneWritingResource";
    public static final String DONE_REPLACING_RESOURCE = "doneReplacingResource";
	public static final String GET_RESOURCE_PARTS = "getResourceParts";            
	public static final String GET_DEFAULT_PROJECT_ACL_INFO = "getDefaultProjectAclInfo";
	public static final String GET_EFFECTIVE_PERMISSIONS = "getEffectivePermissions";
	public static final String GET_EFFECTIVE_PERMISSIONS_FOR_NEW_FOLDER = "getEffectivePermissionsForNewFolder";
	public static final String GET_PRINCIPAL = "getPrincipal";
	public static final String GET_PRINCIPALS = "getPrincipals";
	public static final String GET_SEARCH_FILTER_INFO = "getSearchFilterInfo";
	public static final String AUTHENTICATE_USER = "authenticateUser";
    public static final String REQUEST_PASSWORDS_VIA_EMAIL = "request.passwords.via.email";
    public static final String WRITE_RESOURCE_PART = "WriteResourcePart";
    public static final String END_WRITING_RESOURCE = "EndWritingResource";
    public static final String GET_METADATA = "getMetaData";
  
     /**
      * Lowest client version treated as LDAP-aware; older clients face the version checks in the
      * ACL handlers.
      */
     public static final int LDAP_VERSION_1 = 5;
    
    
    
}
