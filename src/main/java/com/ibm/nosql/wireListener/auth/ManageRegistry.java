/*
 * Keeps an authentication registry: a serialized RegistryCache file that holds instance,
 * database-schema and user settings under string keys built by makeCacheKey. Most setters follow
 * the same cycle: loadRegistryFile, a change to the in-memory cache, then writeRegistryFile, which
 * serializes the whole cache and restricts the file's permissions. Getters read the in-memory
 * cache without reloading. The cache lives in a static field, so all instances share the state of
 * whichever instance last loaded it. Loading also migrates a file that holds a CredentialCache
 * into user-scope password keys, and static helpers convert between role-name lists and
 * UserAuthentication flag strings.
 */
package com.ibm.nosql.wireListener.auth;

import com.ibm.nosql.db2wire.server.DB2Security;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.auth.CredentialCache;
import com.ibm.nosql.json.resources.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ManageRegistry extends RegistryUtils {

	static boolean allowContextMaintenance = false;
    static boolean allowUserAdminViaMessage = false;

    // value meaning that a setting is left unchanged
    public static final int SKIP_SET = -1;
	
	static final int FID_UNSUPPORTED = 100;

	// Administration command Feature IDs (integers)
	static final int FID_VERSION = 0;
	static final int FID_ADDUSER = 1;
	static final int FID_DROPUSER = 2;
	static final int FID_CHANGEUSER = 3;
	static final int FID_CONFIG_INSTANCE = 4;
	static final int FID_CONFIG_SCHEMA = 5;

	// Registry version
	static String VERSION = "version";
	/**
	 * Written under the "version" key whenever a fresh or migrated registry is set up; getVersion
	 * returns it.
	 */
	static String CURRENT_VERSION = "V10.5.0004";

	// Instance or Database scope Property key names (String)
	private static final String AUTHENTICATE = "authenticate";      // possible values 0, 1 or 2 (instance), 0 or 1 (database). default is '1'
	private static final String TRUSTED_CONTEXT = "useTrustedContext";   // possible values 0,1 or 2. default is 0
	private static final String MANAGE_ACCESS = "manageAccess";     // possible values 0,1 or 2. default is 0

	// Database scope Property key names
	private static final String DBCREATOR = "creator";
	private static final String PUBLIC_USER = "publicUser";
	static final String PWD = "pwd";

	// User scope Property key name
	private static final String CONTEXTUSER = "contextUser";
	private static final String ROLE = "role";
    private static final String MECHANISM = "mechanisms";
    private static final String CUSTOMDATA = "customData";

	// integer values for trusted context scope
	public static int CONTEXT_NONE = 0;  // no use of trusted security context
	public static int CONTEXT_USE = 1;   // use a trusted security context
	public static int CONTEXT_MANAGE = 2;  // CONTEXT_USE plus maintenance of the trusted context

	// Instance or Database scope key name prefixes.
	private static String IPROP = "#IPROP#";   // instance scope
	private static String DPROP = "#DPROP#";   // database scope	
	private static String UPROP = "#UPROP#";   // user scope 

	// Integer values for administration access
    public static int ADMIN_LOCAL_CLI = 0;    // administration via command line only
    public static int ADMIN_LOCAL_MSG = 1;    // administration also via local messages
    public static int ADMIN_REMOTE_MSG = 2;   // remote administration is allowed

    // Authentication type values
    public static int AUTH_TYPE_NONE = 0;		// No authentication required
    public static int AUTH_TYPE_DEFAULT = 1;	// Use standard database user/password authentication 
    public static int AUTH_TYPE_SINGLE = 2;		// Use a single user/password for all databases

	// Registry keys are built in makeCacheKey from a scope prefix (#IPROP#, #DPROP#, #UPROP#),
	// an optional user and schema (each followed by a dot) and the property name.
	
	private String registryFileName = null;
	/**
	 * Shared by every instance, and each loadRegistryFile call replaces it with a new cache. A
	 * load by one instance therefore discards in-memory changes that another instance has not yet
	 * written.
	 */
	private static RegistryCache registry_ = null;
	
	/**
	 * Loads at construction so that the getters, which do not reload, see the file's contents. A
	 * null or empty name throws TXT_0374 here.
	 */
	public ManageRegistry(String registryFileName) throws DBException{
		this.registryFileName = registryFileName;

       loadRegistryFile();
    }

	/**
	 * False before the first load, and false when the loaded cache reports itself invalid.
	 */
	public boolean isRegistryLoaded() {	    
		if(registry_ == null || !registry_.isValid())
			return false;

		return true;
	}

	// TODO add the validation for registry... 
	private void loadRegistryFile() {
		// An empty name is rejected before any file access, because both reading and writing open
		// the file by this name.
		if (registryFileName == null || registryFileName.length()==0) {
			throw new DBException(Messages.getText("TXT_0374", new Object[0]));
		}

		// First validate the registry file for read, write, partial.
		// Setup a new empty registry if none of the above
		File rf = new File(registryFileName);

        // Starts from an empty cache on each call. If the file has data, the deserialized object
        // replaces this cache; otherwise it stays empty apart from the version entry.
        registry_ = new RegistryCache();

		ObjectInputStream in = null;
		FileInputStream fin = null;
		// A missing file leaves fin null and only seeds the version, so the first later write
		// creates the file.
		if (rf.exists()) {
			try {
	            GetFileInputStreamAction getFileInputStreamAction = new GetFileInputStreamAction(registryFileName);
	            // The stream is opened inside a privileged action. Its checked failure is reported
	            // as TXT_2091 with the cause's message.
	            fin = AccessController.doPrivileged(getFileInputStreamAction);
	        } catch (PrivilegedActionException ex) {
	            throw new DBException(Messages.getText("TXT_2091", new Object[] { ex.getMessage()}));
	        } 
		}
		else {
			registry_.setCacheEntry(VERSION, CURRENT_VERSION);
		}
		// An existing but empty file, where available() returns 0, is treated the same as a
		// missing one.
		try {
	         // if file is not available or empty
	         if (fin == null || fin.available() == 0){
	             // TODO create new registry 
	             registry_.setCacheEntry(VERSION, CURRENT_VERSION);
	         }
	         else {
		         in = new ObjectInputStream(fin);
	        	 if (in != null) {
	        	     // A file holding another type fails the cast, and a file whose class cannot
	        	     // be resolved throws ClassNotFoundException. Both cases go to migrate below,
	        	     // and any other failure throws TXT_2091.
	        	     registry_ = (RegistryCache) in.readObject();
	        	 }
			}
		}
		catch (Exception ex) {
			//check if Exception is ClassCast or ClassNot Found
			//if yes then read in CredentialCache and convert to RegistryCache 
			if (ex instanceof ClassCastException || ex instanceof ClassNotFoundException) {
				// this is a Credential Cache so migrate to the Registry Cache
				migrate(registry_, in, fin);
			} else {
				throw new DBException(Messages.getText("TXT_2091", new Object[] { ex.getMessage()}));
			}
		}
		finally {
			 // The original streams are closed here even on the migrate path, since migrate opens
			 // and closes its own.
			 if (in != null) { try { in.close(); } catch (IOException ioe) {} }
			 if (fin != null) { try { fin.close(); } catch (IOException ioe) {} }
		}
        // Checked after every successful path, including migration. An invalid result throws
        // TXT_2091 naming the file.
        if (!registry_.isValid())
        	throw new DBException(Messages.getText("TXT_2091", new Object[] { registryFileName}));
	}
	
	/**
	 * Called only after the first read failed, so registry_ still holds the empty cache created by
	 * loadRegistryFile and is filled here. The first stream has already been partly consumed, so
	 * the file is reopened and read from the start as a CredentialCache.
	 */
	private void migrate(RegistryCache regc, ObjectInputStream in, FileInputStream fin) {
         
        // Both streams exist when the failure came from reading the object. If either is missing,
        // the bare TXT_2091 at the end is thrown instead.
        if (in != null && fin != null) {
        	// refresh streams for re-read to do migration --ClassCastException or ClassNotFoundException
			try {
		          GetFileInputStreamAction getFileInputStreamAction = new GetFileInputStreamAction(registryFileName);
		          fin = AccessController.doPrivileged(getFileInputStreamAction);
			} catch (PrivilegedActionException ex) {
		          throw new DBException(Messages.getText("TXT_2091", new Object[] { ex.getMessage()}));
			}
			//get the credentials cache from file
            CredentialCache cc = new CredentialCache();
            try {
		        in = new ObjectInputStream(fin);
		     	if (in != null) {
		     		// Any failure here, including a wrong type, ends loading with TXT_2091; there
		     		// is no further fallback.
		     		cc = (CredentialCache) in.readObject();
	         	}
            }
            catch (Exception ex) {
        		 throw new DBException(Messages.getText("TXT_2091", new Object[] { ex.getMessage()}));
        	}
        	finally {
       		 if (in != null) { try { in.close(); } catch (IOException ioe) {} }
       		 if (fin != null) { try { fin.close(); } catch (IOException ioe) {} }
        	}

        	//then transfer the credentials to the registry_
        	// initialize the registry
        	registry_.setCacheEntry(VERSION, CURRENT_VERSION);
			//migrate entries from credentials into user scope password keys
			Iterator<Map.Entry<String, byte[]>> it = cc.getCache().entrySet().iterator();
			Map.Entry<String, byte[]> e = null;
			// Each non-null credential becomes a schema-less user-scope password entry holding the
			// same byte array. For example, a cache entry for alice moves to key #UPROP#alice.pwd.
			// Null values are dropped.
			while(it.hasNext()) {
				e = it.next();
				if (e.getValue() != null) {
					registry_.setCacheEntry(makeCacheKey(UPROP, e.getKey(), null, PWD), e.getValue());
				}
			}
			//finally write entries to the registry file
			writeRegistryFile();
			// Reached after the migrated cache has been written back, so the next load reads a
			// RegistryCache directly and does not migrate again.
			return;
    	}
    	// Reached only when either stream is missing.
    	throw new DBException(Messages.getText("TXT_2091", new Object[0]));
	}

    /**
     * Serializes the whole of registry_, including any changes made since the last load, then
     * restricts the file's permissions.
     */
    private void writeRegistryFile() throws DBException{

        FileOutputStream fout = null;
        ObjectOutputStream oos = null;
        if (registryFileName == null || registryFileName.length()==0) {
            throw new DBException(Messages.getText("TXT_0374", new Object[0]));
        }
        
        try {
            GetFileOutputStreamAction getFileOutputStreamAction = new GetFileOutputStreamAction(registryFileName);
            // Opening runs in a privileged action, and a failure there reports TXT_2092.
            fout = AccessController.doPrivileged(getFileOutputStreamAction);

        } catch (PrivilegedActionException ex) {
            throw new DBException(Messages.getText("TXT_2092", new Object[] { ex.getMessage()}));
        } 

        // A null stream from the action is reported as TXT_2093 here rather than failing inside
        // the ObjectOutputStream constructor.
        if (fout == null) {
            throw new DBException(Messages.getText("TXT_2093", new Object[] { registryFileName }));
        }

        try {
            oos = new ObjectOutputStream(fout);
            oos.writeObject(registry_);
        }
        catch (Exception ex){
            throw new DBException(Messages.getText("TXT_2093", new Object[] { registryFileName, ex.getMessage()}));
        }
        finally {
            // Close failures are ignored, so a completed write is not turned into an error.
            try { if (oos != null) { oos.close(); } } catch (Exception exo){ }
            try { if (fout != null) { fout.close(); } } catch (Exception exo){ }            
        }
       // Runs only after a write that threw nothing. Its result is ignored, and a chmod failure
       // only prints a message.
       modifyFileAccess(registryFileName);
    }

	public static String getVersion() {
		return CURRENT_VERSION;
	}

	// On admin command 'configureInstance' store parameter values for instance scope, replacing any existing ones.
    public void configureInstance(int accessType, int withContext){

		loadRegistryFile();

		// SKIP_SET (-1) leaves a setting untouched; any other value must be 0 to 2, or TXT_0107
		// names the parameter. For example, accessType 2 with withContext -1 changes only
		// manageAccess.
		if (accessType != SKIP_SET) {
			if (accessType < ADMIN_LOCAL_CLI || accessType > ADMIN_REMOTE_MSG)
				throw new DBException(Messages.getText("TXT_0107", new Object[] {"AccessType", accessType }));
			registry_.setCacheEntry(makeCacheKey(IPROP, null, null, MANAGE_ACCESS), accessType);
		}

		// A bad withContext throws after accessType is already in the in-memory cache but before
		// the write, so the file is left as it was.
		if (withContext != SKIP_SET) {
			if (withContext < CONTEXT_NONE || withContext > CONTEXT_MANAGE)
				throw new DBException(Messages.getText("TXT_0107", new Object[] {"WithContext", withContext }));
			registry_.setCacheEntry(makeCacheKey(IPROP, null, null, TRUSTED_CONTEXT), withContext);
		}
		
		writeRegistryFile();
    }

   /**
    * Always reloads, but writes only when a value other than SKIP_SET is given; valid types are 0
    * to 2.
    */
   public void setAuthentication(int authenticationType){

	   loadRegistryFile();

	   String cacheKey = makeCacheKey(IPROP, null, null, AUTHENTICATE);

		if (authenticationType != SKIP_SET) {
			if (authenticationType < AUTH_TYPE_NONE || authenticationType > AUTH_TYPE_SINGLE)
				throw new DBException(Messages.getText("TXT_0107", new Object[] {"AuthenticationType", authenticationType }));

			registry_.setCacheEntry(cacheKey, authenticationType);

			writeRegistryFile();

		}

   }

   /**
    * True unless the instance entry is an Integer equal to AUTH_TYPE_NONE. A missing or
    * non-Integer entry counts as authenticated, as does AUTH_TYPE_SINGLE.
    */
   public boolean isInstanceAuthenticatedUse() {
		String cacheKey = makeCacheKey(IPROP, null, null, AUTHENTICATE);

		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof Integer) {
				Integer value = (Integer) registry_.getCacheEntry(cacheKey);
				if(value == AUTH_TYPE_NONE)
					return false;
			}
		}

		return true;
	}

   /**
    * Returns the stored Integer as it is, or AUTH_TYPE_DEFAULT (1) when no Integer entry exists.
    */
   public int getAuthenticationType(){
		String cacheKey = makeCacheKey(IPROP, null, null, AUTHENTICATE);
		
		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof Integer) {
				Integer value = (Integer) registry_.getCacheEntry(cacheKey);
				return value;
			}
		}
		
		return AUTH_TYPE_DEFAULT;
   }
    
	/**
	 * True for CONTEXT_USE or CONTEXT_MANAGE (1 or 2); a missing entry behaves as CONTEXT_NONE.
	 */
	public boolean isInstanceUseTrustedContext() {
		String cacheKey = makeCacheKey(IPROP, null, null, TRUSTED_CONTEXT);

		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof Integer) {
				Integer value = (Integer) registry_.getCacheEntry(cacheKey);
				if(value == CONTEXT_USE || value == CONTEXT_MANAGE)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Only CONTEXT_MANAGE (2) turns on maintenance of the trusted context at instance level.
	 */
	boolean isInstanceMaintainTrustedContext() {
		String cacheKey = makeCacheKey(IPROP, null, null, TRUSTED_CONTEXT);

		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof Integer) {
				Integer value = (Integer) registry_.getCacheEntry(cacheKey);
				if(value == CONTEXT_MANAGE)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * With no entry, administration is command-line only; a stored 1 or 2 allows administration
	 * through messages.
	 */
	public boolean isInstanceLocalCLIonly() {
		String cacheKey = makeCacheKey(IPROP, null, null, MANAGE_ACCESS);

		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof Integer) {
				Integer value = (Integer) registry_.getCacheEntry(cacheKey);
				if(value == ADMIN_LOCAL_MSG || value == ADMIN_REMOTE_MSG )
					return false;
			}
		}
		
		return true;
	}
    
	/**
	 * Only ADMIN_REMOTE_MSG (2) allows remote administration; 0, 1 or no entry do not.
	 */
	public boolean isInstanceRemoteAccessAllowed() {
		String cacheKey = makeCacheKey(IPROP, null, null, MANAGE_ACCESS);
		
		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof Integer) {
				Integer value = (Integer) registry_.getCacheEntry(cacheKey);
				if(value == ADMIN_REMOTE_MSG)
					return true;
			}
		}
		
		return false;
	}
		
	// throws TXT_1010 when no schema is given
	private void checkSchema(String dbschema, boolean checkExists) {
		if (dbschema ==  null || dbschema.length() == 0)
			throw new DBException(Messages.getText("TXT_1010", new Object[0]));
		
		return;
	}

	/**
	 * The schema is checked before the file is loaded, so an empty schema fails without touching
	 * the file. The authenticate flag is always written. The other settings change only when
	 * given: withContext unless it is SKIP_SET, creator when non-empty, and publicUser, which is
	 * set when non-empty, removed when empty and untouched when null.
	 */
	public void configureDbSchema(String dbschema, String creator, boolean useAuthentication, int withContext, String publicUser) {

		// This call will create new database entries if this is a new database name, otherwise
		// will modify existing database with provided attribute values.
		checkSchema(dbschema, false);

		loadRegistryFile();

		// For schema db1 this key is #DPROP#db1.authenticate, and the value is stored as Integer 1
		// or 0.
		String cacheKey = makeCacheKey(DPROP, null, dbschema, AUTHENTICATE);
		if (useAuthentication) {
			registry_.setCacheEntry(cacheKey, 1);
		} else {
			registry_.setCacheEntry(cacheKey, 0);
		}

		if (withContext != SKIP_SET) {
			// A range error here throws after the authenticate flag has changed in memory but
			// before anything is written.
			if (withContext < CONTEXT_NONE || withContext > CONTEXT_MANAGE)
				throw new DBException(Messages.getText("TXT_0107", new Object[] {"WithContext", withContext }));
			cacheKey = makeCacheKey(DPROP, null, dbschema, TRUSTED_CONTEXT);
			registry_.setCacheEntry(cacheKey, withContext);
		}
		if(creator != null && creator.length() > 0) {
			cacheKey = makeCacheKey(DPROP, null, dbschema, DBCREATOR);
			registry_.setCacheEntry(cacheKey, creator);
		}
		
		if(publicUser != null) {
			cacheKey = makeCacheKey(DPROP, null, dbschema, PUBLIC_USER);
			if (publicUser.length() > 0)
				registry_.setCacheEntry(cacheKey, publicUser);
			else
				registry_.removeCacheEntry(cacheKey);
		}
		
		writeRegistryFile();
	}
		
	public void setDbAuthentication(String dbschema, boolean useAuthentication) {

		// This call will create new database entries if this is a new database name, otherwise
		// will update the authentication attribute value.

		checkSchema(dbschema, false);

		loadRegistryFile();

		// Stored as Integer 1 or 0, the values that isDbAuthenticatedUse compares against.
		String cacheKey = makeCacheKey(DPROP, null, dbschema, AUTHENTICATE);
		if (useAuthentication) {
			registry_.setCacheEntry(cacheKey, 1);
		} else {
			registry_.setCacheEntry(cacheKey, 0);
		}

		writeRegistryFile();
	}
	
	public void setDbContext(String dbschema, int withContext) {

		// This call will create new database entries if this is a new database name, otherwise
		// will update the withContext attribute value.	

		checkSchema(dbschema, false);
		
		// SKIP_SET returns before loading, so neither the cache nor the file is touched.
		if (withContext == SKIP_SET) {
			return;
		} 

		loadRegistryFile();
		
		if (withContext < CONTEXT_NONE || withContext > CONTEXT_MANAGE)
			throw new DBException(Messages.getText("TXT_0107", new Object[] {"WithContext", withContext }));

		registry_.setCacheEntry(makeCacheKey(DPROP, null, dbschema, TRUSTED_CONTEXT), withContext);
		
		writeRegistryFile();
	}

	public void setDbCreator(String dbschema, String creator) {

		checkSchema(dbschema, false);

		loadRegistryFile();

		// A null or empty creator leaves the entry unchanged, yet the file is still rewritten.
		if (creator != null && creator.length() > 0) {
			registry_.setCacheEntry(makeCacheKey(DPROP, null, dbschema, DBCREATOR), creator);
		}
		
		writeRegistryFile();
	}
	
	public void setDbPublicUser(String dbschema, String publicUser) {

		checkSchema(dbschema, false);

		loadRegistryFile();
		
		String cacheKey = makeCacheKey(DPROP, null, dbschema, PUBLIC_USER);
		// A null or empty name removes the entry, after which getDbPublicUser returns null.
		if (publicUser != null && publicUser.length() != 0)
			registry_.setCacheEntry(cacheKey, publicUser);
		else
			registry_.removeCacheEntry(cacheKey);
		
		writeRegistryFile();
	}
	
	/**
	 * Reads the cache as last loaded, and an entry that is not a String is treated as absent.
	 */
	public String getDbCreator(String dbschema) {

		checkSchema(dbschema, false);
		
		String cacheKey = makeCacheKey(DPROP, null, dbschema, DBCREATOR);
		
		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof String) {
				return (String) registry_.getCacheEntry(cacheKey);
			}
		}

		return null;
	}

	public String getDbPublicUser(String dbschema) {
		
		checkSchema(dbschema, false);
		
		String cacheKey = makeCacheKey(DPROP, null, dbschema, PUBLIC_USER);
		
		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof String) {
				return (String) registry_.getCacheEntry(cacheKey);
			}
		}

		return null;
	}
	
	/**
	 * An explicit Integer entry decides: 1 means authenticated and any other value means not. A
	 * missing or non-Integer entry falls back to the instance setting, so a schema without its own
	 * entry follows isInstanceAuthenticatedUse.
	 */
	public boolean isDbAuthenticatedUse(String dbschema) {
		checkSchema(dbschema, false);
		String cacheKey = makeCacheKey(DPROP, null, dbschema, AUTHENTICATE);
		
		if (registry_.getCacheEntry(cacheKey) != null) {    // database defined with explicit entry 
			if (registry_.getCacheEntry(cacheKey) instanceof Integer) {
				Integer value = (Integer) registry_.getCacheEntry(cacheKey);
				if(value == 1)
					return true;
				else
					return false;
			}    // else represent db level authentication with instance level attribute value
		} 

		return isInstanceAuthenticatedUse();
	}
	
	/**
	 * Unlike isDbAuthenticatedUse, there is no fallback to the instance setting, so a schema
	 * without an entry reports false.
	 */
	public boolean isDbUseTrustedContext(String dbschema) {

		checkSchema(dbschema, false);
		String cacheKey = makeCacheKey(DPROP, null, dbschema, TRUSTED_CONTEXT);
		
		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof Integer) {
				Integer value = (Integer) registry_.getCacheEntry(cacheKey);
				if(value == CONTEXT_USE || value == CONTEXT_MANAGE)
					return true;
			}
		}

		return false;
	}
	
	/**
	 * True only when CONTEXT_MANAGE is stored for this schema itself.
	 */
	public boolean isDbMaintainTrustedContext(String dbschema) {

		checkSchema(dbschema, false);
		String cacheKey = makeCacheKey(DPROP, null, dbschema, TRUSTED_CONTEXT);
		
		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof Integer) {
				Integer value = (Integer) registry_.getCacheEntry(cacheKey);
				if(value == CONTEXT_MANAGE)
					return true;
			}
		}

		return false;
	}

	// TODO  verify returning key and entries correctly. If not we need to return credential entries. 
	public static String[] getUsers() {

		//check for null
		if (registry_ != null) {
			// Returns every key in the cache whatever its scope, not only user names. Returns an
			// empty array when nothing has been loaded yet.
			return registry_.getAllKeys();
		}

		return new String[0];
	}

	/**
	 * Loads only when nothing has been loaded yet. Otherwise it returns the names in the current
	 * cache, which addUserName and removeUserName maintain.
	 */
	public String[] getUserNames() {

		if ( registry_ == null) {
			loadRegistryFile();
		}
		
		if (registry_ != null) {
			return registry_.getUserNames();
		}
		else
			return new String[0];
	}
	
	/**
	 * Keeps each given user that has a password key under the schema. For bob in db1 the prefix is
	 * #UPROP#bob.db1.pwd; with a null schema it is #UPROP#bob.pwd, the key that a schema-less add
	 * or a migration creates. An empty input array is returned as it is, and a user already kept
	 * is not searched again.
	 */
	public String[] getDbUsers(String dbschema, String[] users) {
		
		if (users.length == 0)
			return users;

		if ( registry_ == null) {
			loadRegistryFile();
		}

		String[] arr = registry_.getAllKeys();
		ArrayList<String> validUsers = new ArrayList<String>();
		
		for(String user : users) {
			if(!validUsers.contains(user)) {
				String cacheKey = makeCacheKey(UPROP, user, dbschema, PWD);
				
				for (int i=0; i<arr.length; i++) {
				    if(arr[i].startsWith(cacheKey))
				    	validUsers.add(user);
				}
			}
		}

		String[] dbusers = new String[validUsers.size()];
		return validUsers.toArray(dbusers);
	}
	
	/**
	 * Delegates with mechanism 0, which builds both SCRAM-SHA-1 and SCRAM-SHA-256 credentials, and
	 * with no custom data.
	 */
	public void addUser(String appUser, String password, String dbschema, String roles, String ctxUser){
		addUser(appUser, password, dbschema, roles, ctxUser, 0, null);
    }

	/**
	 * Calls the credentials variant with null credentials, which registers and writes the user
	 * without a password key. It then stores the raw token and writes again.
	 */
	private void addUser(String appUser, byte[] token, String dbschema, String roles, String ctxUser){
		// the token is the password hash itself, stored as migrate stores it
		addUser(appUser, (DBObject) null, dbschema, roles, ctxUser, 0, null);
		registry_.setCacheEntry(makeCacheKey(UPROP, appUser, dbschema, PWD), token);
		writeRegistryFile();
	}

    /**
     * Returns without adding anything when the password is null or empty. It also returns when the
     * token cannot be decoded, in which case it prints the stack trace and no exception reaches
     * the caller.
     */
    public void addUser(String appUser, String password, String dbschema, String roles, String ctxUser, int mechanism, DBObject customdata){
      String digestedPassword;
      DBObject credentials = new BasicDBObject();
      DBObject keyInfo = null;

      // a user is only added when a password is given
      if ( password != null && password.length() > 0) {
			// Any mechanism other than SHA-256, including 0, gets SCRAM-SHA-1 credentials. These
			// are built from the createHash token decoded as UTF-8, not from the plain password.
			if (mechanism != DB2Security.AUTH_MECH_SHA_256) {
			  byte[] processedPassword = getToken(appUser, password);
	          try {
	            digestedPassword = Scram.getUTF8String(processedPassword);
	          } catch (Exception e) {
	            e.printStackTrace();
	            return;
	          }
	          keyInfo = Scram.getScramCredentials(DB2Security.AUTH_MECH_SHA_1, digestedPassword);
	          credentials.put("SCRAM-SHA-1", keyInfo);
	        }
          // Any mechanism other than SHA-1 also gets SCRAM-SHA-256 credentials from the plain
          // password, so mechanism 0 stores both in one credentials object.
          if (mechanism != DB2Security.AUTH_MECH_SHA_1) {
            keyInfo = Scram.getScramCredentials(DB2Security.AUTH_MECH_SHA_256, password);
            credentials.put("SCRAM-SHA-256", keyInfo);
          }
          addUser(appUser, credentials, dbschema, roles, ctxUser, mechanism, customdata);
          return;
    	}
    }

	/**
	 * isUserRegistered reloads the file and throws TXT_2011 if the user already has a password key
	 * in this scope, so entries are set on fresh state and duplicates are refused. Optional parts
	 * are stored only when given, and mechanism 0 stores no mechanism entry, so getAuthMechanism
	 * then reports 0.
	 */
	private void addUser(String appUser, DBObject credentials, String dbschema, String roles, String ctxUser, int mechanism, DBObject customData) {
        checkUser(appUser);
		isUserRegistered(appUser, dbschema);

		if (credentials != null)
			registry_.setCacheEntry(makeCacheKey(UPROP, appUser, dbschema, PWD), credentials);
		
		if (ctxUser != null && ctxUser.length() > 0)
			registry_.setCacheEntry(makeCacheKey(UPROP, appUser, dbschema, CONTEXTUSER), ctxUser);
		
		if (roles != null && roles.length() > 0 ) {
			// Roles are converted by UserAuthentication.makeRoles before they are stored.
			registry_.setCacheEntry(makeCacheKey(UPROP, appUser, dbschema, ROLE), UserAuthentication.makeRoles(roles));
		}
        if (mechanism != 0) {
            registry_.setCacheEntry(makeCacheKey(UPROP, appUser, dbschema, MECHANISM), mechanism);
        }
        if (customData != null) {
            registry_.setCacheEntry(makeCacheKey(UPROP, appUser, dbschema, CUSTOMDATA), customData);
        }
      	// The name list is updated even for a schema-scoped user; removeUser drops the name again.
      	registry_.addUserName(appUser);

    	writeRegistryFile();
    }
	
	/**
	 * Despite the name, it returns nothing: it reloads the file and throws TXT_2011 when a
	 * password key for the user in this scope exists. Schema-less and schema keys differ; for
	 * example, #UPROP#bob.pwd is not a prefix of #UPROP#bob.db1.pwd, so each scope is checked on
	 * its own.
	 */
	public void isUserRegistered(String appUser, String dbschema) {

		// TODO check cache and do we need to do loadRegistryFile? since it is already called in other methods.
		loadRegistryFile();

		String[] arr = registry_.getAllKeys();
		String cacheKey = makeCacheKey(UPROP, appUser, dbschema, PWD);
		
		for (int i=0; i<arr.length; i++) {
		    if(arr[i].startsWith(cacheKey))
		    	throw new DBException(Messages.getText("TXT_2011", new Object[] { appUser }));
		}
	}

	/**
	 * Starts from UserAuthentication.initRoles and sets '1' at the flag positions of each
	 * recognised role, ignoring case. readWrite also sets read, dbAdmin and clusterAdmin share one
	 * flag, dbOwner sets all four, and null or unknown entries are skipped. For example,
	 * {"readWrite", "userAdmin"} sets POS_READ, POS_READ_WRITE and POS_USER_ADMIN.
	 */
	public static String convertMongoRoles(String[] roles) {
		StringBuffer access = new StringBuffer(UserAuthentication.initRoles());
		
		//look for single entry roles
		if (roles != null) {
			for (int i=0; i<roles.length; i++) {
				if (roles[i] == null || roles[i] == "" )
					continue;
				if (roles[i].equalsIgnoreCase("read"))
					access.setCharAt(UserAuthentication.POS_READ, '1');
				else if (roles[i].equalsIgnoreCase("readWrite")) {
					access.setCharAt(UserAuthentication.POS_READ, '1');
					access.setCharAt(UserAuthentication.POS_READ_WRITE, '1');
				}
				else if (roles[i].equalsIgnoreCase("dbAdmin") || roles[i].equalsIgnoreCase("clusterAdmin"))
					access.setCharAt(UserAuthentication.POS_DB_ADMIN, '1');
				else if (roles[i].equalsIgnoreCase("userAdmin"))
					access.setCharAt(UserAuthentication.POS_USER_ADMIN, '1');
				else if (roles[i].equalsIgnoreCase("dbOwner")) {
					access.setCharAt(UserAuthentication.POS_READ, '1');
					access.setCharAt(UserAuthentication.POS_READ_WRITE, '1');
					access.setCharAt(UserAuthentication.POS_DB_ADMIN, '1');
					access.setCharAt(UserAuthentication.POS_USER_ADMIN, '1');
				} else {
					continue;  // invalid/unsupported role
				}
					
			}
		}
		
		return access.toString();
	}

	/**
	 * Uses the same flag layout as convertMongoRoles, but for the AnyDatabase role names. It has
	 * no dbOwner counterpart and no clusterAdmin.
	 */
	public static String convertMongoRolesAny(String[] roles) {
		StringBuffer access = new StringBuffer(UserAuthentication.initRoles());
		
		//look for single entry roles
		if (roles != null) {
			for (int i=0; i<roles.length; i++) {
				if (roles[i] == null || roles[i] == "" )
					continue;
				if (roles[i].equalsIgnoreCase("readAnyDatabase"))
					access.setCharAt(UserAuthentication.POS_READ, '1');
				else if (roles[i].equalsIgnoreCase("readWriteAnyDatabase")) {
					access.setCharAt(UserAuthentication.POS_READ, '1');
					access.setCharAt(UserAuthentication.POS_READ_WRITE, '1');
				}
				else if (roles[i].equalsIgnoreCase("dbAdminAnyDatabase"))
					access.setCharAt(UserAuthentication.POS_DB_ADMIN, '1');
				else if (roles[i].equalsIgnoreCase("userAdminAnyDatabase"))
					access.setCharAt(UserAuthentication.POS_USER_ADMIN, '1');
				else {
					continue;  // invalid/unsupported role
				}
					
			}
		}
		return access.toString();
	}

	/**
	 * Each '1' flag yields one role name, so a string built from readWrite gives both "read" and
	 * "readWrite". A null string gives an empty list, and a string too short to reach a flag
	 * position makes charAt throw.
	 */
	public static ArrayList<String> getMongoRoles(String roles) {
		if (roles == null)
			return new ArrayList<String>();
		StringBuffer access = new StringBuffer(roles);
		ArrayList<String> mongoRole = new ArrayList<String>();
		
		if (access.charAt(UserAuthentication.POS_READ) == '1')
				mongoRole.add("read");
		if (access.charAt(UserAuthentication.POS_READ_WRITE) == '1')
			mongoRole.add("readWrite");
		if (access.charAt(UserAuthentication.POS_DB_ADMIN) == '1')
			mongoRole.add("dbAdmin");
		if (access.charAt(UserAuthentication.POS_USER_ADMIN) == '1')
			mongoRole.add("userAdmin");

		return mongoRole;
	}

	/**
	 * Joins the prefix, then the user and the schema each followed by a dot, then the property
	 * name. For example, (#UPROP#, bob, db1, pwd) gives #UPROP#bob.db1.pwd, and (#IPROP#, null,
	 * null, authenticate) gives #IPROP#authenticate. A null or empty schema or postfix is left
	 * out, whereas an empty user string still adds a lone dot.
	 */
	private String makeCacheKey(String prefix, String user, String schema, String postfix) {
		String key = "";
		
		if (prefix != null)
			key = prefix;
		if (user != null)
			key = key + user + ".";
		if (schema != null && schema.length() > 0)
			key = key + schema + ".";
		if (postfix != null && postfix.length() > 0)
			key = key + postfix;
		
		return key;
	}
	
    /**
     * With a null schema, the prefix #UPROP#bob. matches the user's keys in every schema as well
     * as the schema-less ones.
     */
    public void removeUser(String appUser) {
    	removeUser(appUser, null);
    }
    
	/**
	 * Removes every key that starts with the user's prefix for this scope. If none matched, it
	 * throws USE_REG_CRED_DROP_USER_NOT_FOUND before the file is written. The trailing dot keeps
	 * bob from matching keys of a user named bobby. The name leaves the user list even when only
	 * one schema's keys were removed.
	 */
	public void removeUser(String appUser, String dbschema) {
        checkUser(appUser);

        boolean userfound = false;		 
 		 
		loadRegistryFile();

	    String[] arr = registry_.getAllKeys();
    	String cacheKey = makeCacheKey(UPROP, appUser, dbschema, null);
	
		for (int k=0; k<arr.length; k++)
		    if(arr[k].startsWith(cacheKey)) {
		    	registry_.removeCacheEntry(arr[k]);
		    	userfound = true;
	    	}
				
		if (userfound == false) 
			throw new DBException(Messages.getText("USE_REG_CRED_DROP_USER_NOT_FOUND", new Object[] { appUser }));

	  	registry_.removeUserName(appUser);

        writeRegistryFile();
    }

	/**
	 * Returns how many users had a password key under the schema. For each of them, all keys under
	 * #UPROP#<user>.<schema>. are removed and the name is dropped, with a single write at the end.
	 */
	public int  removeAllUsers(String dbschema) {
		loadRegistryFile();

		String[] dbUsers = getDbUsers(dbschema, getUserNames());
		int count = dbUsers.length;
		
		for(String appUser : dbUsers) {
		    // The key list is fetched again for each user, after the previous user's removals.
		    String[] arr = registry_.getAllKeys();
	    	String cacheKey = makeCacheKey(UPROP, appUser, dbschema, null);
		
			for (int k=0; k<arr.length; k++)
			    if(arr[k].startsWith(cacheKey)) {
			    	registry_.removeCacheEntry(arr[k]); 
		    	}
		  	registry_.removeUserName(appUser);
	    }

        writeRegistryFile();
        
		return count;
	}

	/**
	 * Changes only the token, with no schema, roles or context user.
	 */
	public void changeUser(String appUser, byte[] token) {
		changeUser(appUser, token, null, null, null);
	}

    public void changeUser(String appUser, String password, String dbschema, String roles, String ctxUser){
    	changeUser(appUser, password, dbschema, roles, ctxUser, 0, null);
    }

	/**
	 * The credentials variant reloads, applies the roles and context user, and writes without
	 * touching the password; the raw token is then stored and written again.
	 */
	public void changeUser(String appUser, byte[] token, String dbschema, String roles, String ctxUser){
		// the token is the password hash itself, stored as migrate stores it
		changeUser(appUser, (DBObject) null, dbschema, roles, ctxUser, 0, null);
		registry_.setCacheEntry(makeCacheKey(UPROP, appUser, dbschema, PWD), token);
		writeRegistryFile();
	}

    /**
     * A null or empty password leaves the stored credentials unchanged instead of aborting, so
     * roles, context user, mechanism and custom data can be changed on their own. The same
     * mechanism rules as in addUser decide which SCRAM credentials are built.
     */
    public void changeUser(String appUser, String password, String dbschema, String roles, String ctxUser, int mechanism, DBObject customData){
        String digestedPassword;
        DBObject credentials = new BasicDBObject();
		DBObject keyInfo = null;

		if ( password != null && password.length() > 0) {
			if (mechanism != DB2Security.AUTH_MECH_SHA_256) {
			  byte[] processedPassword = getToken(appUser, password);
	          try {
	            digestedPassword = Scram.getUTF8String(processedPassword);
	          } catch (Exception e) {
	            e.printStackTrace();
	            return;
	          }
	          keyInfo = Scram.getScramCredentials(DB2Security.AUTH_MECH_SHA_1, digestedPassword);
	          credentials.put("SCRAM-SHA-1", keyInfo);
	        }
          if (mechanism != DB2Security.AUTH_MECH_SHA_1) {
            keyInfo = Scram.getScramCredentials(DB2Security.AUTH_MECH_SHA_256, password);
            credentials.put("SCRAM-SHA-256", keyInfo);
          }
		}
		else {
		    credentials = null;
		}

        changeUser(appUser, credentials, dbschema, roles, ctxUser, mechanism, customData);
    }

	/**
	 * Does not check that the user exists, so missing entries are simply created. Each null or
	 * empty argument, and mechanism 0, leaves its entry as it was.
	 */
	public void changeUser(String appUser, DBObject credentials, String dbschema, String roles, String ctxUser, int mechanism, DBObject customData) {
        checkUser(appUser);
		loadRegistryFile();

		String cacheKey = null;

		if (credentials != null) {
			cacheKey = makeCacheKey(UPROP, appUser, dbschema, PWD);
			registry_.setCacheEntry(cacheKey, credentials);
		}
		
		if (ctxUser != null && ctxUser.length() > 0) {
			cacheKey = makeCacheKey(UPROP, appUser, dbschema, CONTEXTUSER);		
			registry_.setCacheEntry(cacheKey, ctxUser);
		}
		
		if (roles != null && roles.length() > 0 ) {
			cacheKey = makeCacheKey(UPROP, appUser, dbschema, ROLE);
			registry_.setCacheEntry(cacheKey, UserAuthentication.makeRoles(roles));
        }
        if (mechanism != 0) {
            registry_.setCacheEntry(makeCacheKey(UPROP, appUser, dbschema, MECHANISM), mechanism);
        }
        if (customData != null) {
            registry_.setCacheEntry(makeCacheKey(UPROP, appUser, dbschema, CUSTOMDATA), customData);
        }

        writeRegistryFile();
    }
	    
    /**
     * Shared by the add, change and remove paths; a null or empty name throws TXT_0154.
     */
    void checkUser(String appUser) {
    	if (appUser ==  null || appUser.length() == 0)
    		throw new DBException(Messages.getText("TXT_0154", new Object[0]));
    }
    
    /**
     * Tries the schema entry first, then the schema-less entry, and falls back to appUser itself.
     * For bob in db1 the keys are #UPROP#bob.db1.contextUser, then #UPROP#bob.contextUser. A
     * non-String entry at whichever key is found throws TXT_2031.
     */
    public String getContextUser(String appUser, String dbschema) {

    	String ctxuser = appUser;
    	
    	String cacheKey = makeCacheKey(UPROP, appUser, dbschema, CONTEXTUSER);
    	
    	// Get the context user from registry	
		if (registry_.getCacheEntry(cacheKey) != null) {
			if (registry_.getCacheEntry(cacheKey) instanceof String) {
				ctxuser = (String) registry_.getCacheEntry(cacheKey);
			}
			else {
				throw new DBException(Messages.getText("TXT_2031", new Object[] { appUser} ));
			}
		}
		else if (dbschema != null && dbschema.length() > 0) {
			cacheKey = makeCacheKey(UPROP, appUser, null, CONTEXTUSER);
			if (registry_.getCacheEntry(cacheKey) != null) {
				if (registry_.getCacheEntry(cacheKey) instanceof String) {
					ctxuser = (String) registry_.getCacheEntry(cacheKey);
				}
				else {
					throw new DBException(Messages.getText("TXT_2031", new Object[] { appUser} ));
				}
			}
		}

		return ctxuser;
    }

    /**
     * Uses the same schema-then-schema-less lookup as getContextUser, but has no default: it
     * returns null when neither key is set.
     */
    public String getRoles(String appUser, String dbschema) {

    	String roles = null;
    	
    	String cacheKey = makeCacheKey(UPROP, appUser, dbschema, ROLE);
    	
		if (registry_.getCacheEntry(cacheKey) != null) {
			roles = (String) registry_.getCacheEntry(cacheKey);
		}
		else if (dbschema != null && dbschema.length() > 0) {
			cacheKey = makeCacheKey(UPROP, appUser, null, ROLE);
			if (registry_.getCacheEntry(cacheKey) != null) {
				roles = (String) registry_.getCacheEntry(cacheKey);
			}
		}

    	return roles;
    }
    
    /**
     * Unlike most setters, this does not reload first, so it writes back whatever registry_ holds.
     * A missing entry starts from initRoles, and the merge is stored only at the schema key, never
     * at the schema-less one.
     */
    public void updateRoles(String appUser, String dbschema, String rolesModifier, boolean add) {
    	String roles = UserAuthentication.initRoles();

    	String cacheKey = makeCacheKey(UPROP, appUser, dbschema, ROLE);

    	if (registry_.getCacheEntry(cacheKey) != null) {
			roles = (String) registry_.getCacheEntry(cacheKey);
		}
    	
    	String newRoles = mergeRoles(roles, rolesModifier, add);

		registry_.setCacheEntry(cacheKey, newRoles);

		writeRegistryFile();
    }

    //static helper method 
	public static String mergeRoles(String role1, String role2, boolean add) {
		// Copies role1 into a fresh initRoles string, then sets each position where role2 has '1'
		// to '1' when adding or '0' when removing. For example, with role1 "1100" and role2
		// "0110", those positions become "1110" when adding and "1000" when removing. A null role2
		// returns role1 unchanged; a null role1 returns role2 when adding and the initial string
		// otherwise.
		StringBuffer result = new StringBuffer(UserAuthentication.initRoles());
		StringBuffer bufferRole1 = null;
		StringBuffer bufferRole2 = null;

		if (role2 == null) {
			return role1;
		}

		if (role1 == null) {
			if (add)
				return role2;
			else
				return result.toString();
		}

		bufferRole1 = new StringBuffer(role1);
		bufferRole2 = new StringBuffer(role2);
		char ch = '0';
		
		if(add) ch = '1';
		
		for(int i=0; i < bufferRole1.length(); i++) {
			result.setCharAt(i, bufferRole1.charAt(i));
		}

		for(int i=0; i < bufferRole2.length(); i++) {
			if (bufferRole2.charAt(i) == '1') {
				result.setCharAt(i, ch);
			}
		}
		
		return result.toString();
    }

    /**
     * Returns 0 when no entry exists, the same value that addUser and changeUser leave unstored.
     * There is no schema-less fallback.
     */
    public int getAuthMechanism(String appUser, String dbschema) {
    	int mechanism = 0;

    	String cacheKey = makeCacheKey(UPROP, appUser, dbschema, MECHANISM);
    	
        // Get the authentication mechanism information from registry	
		if (registry_.getCacheEntry(cacheKey) != null) {
			mechanism = (Integer) registry_.getCacheEntry(cacheKey);
		}

        return mechanism;
    }

    /**
     * Returns the stored object as it is, or null; there is no schema-less fallback.
     */
    public Object getCustomData(String appUser, String dbschema) {
    	Object customdata = null;

    	String cacheKey = makeCacheKey(UPROP, appUser, dbschema, CUSTOMDATA);
    	
        // Get the custom data information from registry	
		if (registry_.getCacheEntry(cacheKey) != null) {
			customdata = registry_.getCacheEntry(cacheKey);
		}

        return customdata;
    }

    /**
     * Casts the password entry to DBObject, the form written by the password-based add and change
     * methods.
     */
    public DBObject getCredential(String appUser, String dbschema) {
    	DBObject credential = null;

    	String cacheKey = makeCacheKey(UPROP, appUser, dbschema, PWD);
    	
        // Get the credential object from registry	
		if (registry_.getCacheEntry(cacheKey) != null) {
			credential = (DBObject) registry_.getCacheEntry(cacheKey);
		}

        return credential;
    }

	/**
	 * Looks up the bare user name as a key, not a user-scope key. If it is found, the password is
	 * changed; otherwise the user is added. Both paths use the raw token, and a DBException
	 * becomes the returned message instead of being thrown.
	 */
	private String updateNewEntry(String user, byte[] token) {
		
		String msg = null;
	
		try {
			if(registry_.getCacheEntry(user) != null) {
				changeUser(user, token);
				msg = "The password has been changed for the existing user " + user;
			}
			else {
				addUser(user, token, null, null, null);
				msg = "The user " + user + " registered successfully";
			}
		}
        catch (DBException ex) {
        	msg = ex.getMessage();
        }
		
		return msg;
	}

	/**
	 * Delegates to createHash with the password as a char array; a null password throws
	 * NullPointerException.
	 */
	public byte[] generateToken(String appUser, String pwd) {
		return createHash(appUser, pwd.toCharArray());
	}

	/**
	 * Expects a byte-array password entry, as stored by migrate and by the token-based add and
	 * change. It concatenates the nonce, the user name and the hash bytes decoded with the
	 * platform charset, then returns hexMD5 of that string's bytes. The schema key is tried before
	 * the schema-less key, and the result is null when neither exists.
	 */
	public String getEncryptedToken(String nonce, String userName, String schema ) {
    	
    	String cacheKey = makeCacheKey(UPROP, userName, schema, PWD);
    	
    	// Get the stored password hash from registry	
		if (registry_.getCacheEntry(cacheKey) != null) {
			byte[] hash = (byte[]) registry_.getCacheEntry(cacheKey);

			String token = nonce+userName+new String(hash);	
			return hexMD5(token.getBytes());
		}
		else if (schema != null && schema.length() > 0) {
			cacheKey = makeCacheKey(UPROP, userName, null, PWD);
			if (registry_.getCacheEntry(cacheKey) != null) {
				byte[] hash = (byte[]) registry_.getCacheEntry(cacheKey);
				
				String token = nonce+userName+new String(hash);	
				return hexMD5(token.getBytes());
			}
		}

		return null;
    }
	
	/**
	 * Static form of generateToken, used when building SCRAM-SHA-1 credentials.
	 */
	public static byte[] getToken(String user, String password) {
		return createHash(user, password.toCharArray());
	}

	/**
	 * Acts only where os.name does not start with Windows: it runs chmod 600 on the trimmed path
	 * and waits for it to finish. A non-zero exit code prints TXT_2095. An IOException or an
	 * interruption is swallowed and leaves result at 0, so no message is printed. On Windows it
	 * returns 0 without doing anything.
	 */
	private int modifyFileAccess(String fileName) {

		boolean isWindows = System.getProperty("os.name")
                .startsWith("Windows");

        int result = 0;
        
        String file_arg = fileName.trim();
    
        if( !isWindows ){        	
        	try {
                String[] cmd = new String[3];
                cmd[0] = "chmod";
                cmd[1] = "600";
                cmd[2] = file_arg;
                ProcessBuilder pb = new ProcessBuilder(cmd);
                Process p = pb.start();
                result = p.waitFor();
        	}
        	catch (IOException e) { 
        	}
        	catch (InterruptedException e) { 
        	}

	        finally {
	        	if (result != 0) {
	                System.out.println(Messages.getText(Messages.getText("TXT_2095", new Object[] { fileName }), new Object[] {}) ); 
	            }
	        }
        } 
    return result;
    }	
	
}
