/*
 * Handles the server side of login and user administration for wire-protocol requests, using one
 * static ManageRegistry loaded from a registry file. setCredentials must run first: it decides
 * whether authentication is required at all and loads the registry, and the other methods read
 * those static fields. Login comes in two forms: a nonce/key exchange (nonce, then authenticate)
 * and a SCRAM exchange (shaAuthenticate, then verifyClientProof) whose state lives in a
 * UserAuthentication stored on the RequestContext. User commands check privileges, edit the
 * registry and write replies to the context through setResponse. The static registryIsBlocked flag
 * is shared by those commands as a busy marker and is cleared whenever a reply goes out through
 * setResponseUnblock.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.utils.NoSQLConfig;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.wireListener.auth.ManageRegistry;
import com.ibm.nosql.wireListener.auth.Scram;
import com.ibm.nosql.wireListener.auth.UserAuthentication;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DB2Security {
    /**
     * Stays null until setCredentials receives a registry file name; the login paths and user
     * listing check for null before they use it.
     */
    private static ManageRegistry registry = null;
    /**
     * Starts true and is cleared only by setCredentials when no registry file is given. When
     * false, the login calls reply ok and the privilege checks pass without consulting the
     * registry.
     */
    private static boolean isAuthenticationRequired = true;

    /**
     * Set only by the NoSQLConfig overload, when the registry reports AUTH_TYPE_SINGLE. While set,
     * a login attempt on a context that already holds a UserAuthentication is refused with
     * TXT_2040.
     */
    private static boolean forceSingleAuthentication = false;
    /**
     * Public and static, so all requests share it. A command that finds it true answers "Registry
     * is locked, try again later".
     */
    public static boolean registryIsBlocked = false;

    /**
     * Assigned to registryIsBlocked when a command starts. With this value false, starting a
     * command leaves the flag false.
     */
    private static final boolean LOCK_REGISTRY = false;

    private static final String  MECHANISM = "mechanisms";
    private static final String  CUSTOMDATA = "customData";


    /**
     * These exact strings are matched against the client's "mechanism" field and used as keys of
     * the per-mechanism subdocuments in a registry credential.
     */
    public static final String SHA1 = "SCRAM-SHA-1";
    public static final String SHA256 = "SCRAM-SHA-256";
    /**
     * Integer mechanism codes compared with ManageRegistry.getAuthMechanism results using ==. Each
     * method decides for itself how an unlisted code is treated.
     */
    public static int AUTH_MECH_SHA_1 = 1;
    public static int AUTH_MECH_SHA_256 = 2;
    public static int AUTH_MECH_SHA_BOTH = 3;

    // Defines if authentication is required or not to access the databases.
    public static void setCredentials(NoSQLConfig config) {
        //  No registry file.
        if (config.getRegistryFileName() == null) {
            // With no registry, every login reply is ok and isDbAuthenticationRequired is false
            // for every database.
            isAuthenticationRequired = false;
        }
        else {
            registry = new ManageRegistry(config.getRegistryFileName());
            if (registry != null && registry.getAuthenticationType() == ManageRegistry.AUTH_TYPE_SINGLE) {
                forceSingleAuthentication  = true;
            }
        }
    }


    /**
     * Treats a null or empty name as no registry file. Unlike the config overload, it leaves
     * forceSingleAuthentication unchanged.
     */
    public static void setCredentials(String regfile) {
        //  No registry file.
        if (regfile == null || regfile.length() == 0) {
            isAuthenticationRequired = false;
        }
        else {
            registry = new ManageRegistry(regfile);
        }
    }


    public static boolean isAuthenticationRequired() {
        return(isAuthenticationRequired);
    }


    /**
     * Per-database check. When the request's database needs no authentication, any caller passes;
     * otherwise the context decides whether the logged-in user holds priv.
     */
    static boolean isUserAuthenticated(RequestContext context, int priv) {
        if (!isDbAuthenticationRequired(context.getDBName())) return(true);
        return(context.userIsAuthenticated(priv));
    }


    /**
     * Ignores per-database settings and looks only at the global flag. A user with priv passes
     * first; failing that, the context's admin authentication is checked for the same privilege.
     */
    static boolean isAdminAuthenticated(RequestContext context, int priv) {
        if (!isAuthenticationRequired) return(true);
        if (context.userIsAuthenticated(priv)) return(true);
        return(context.adminIsAuthenticated(priv));
    }


    public static boolean isDbUsingContext(String dbschema) {
        // Passes straight to the registry, which says whether this schema is marked to use a
        // trusted context.
        return(registry.isDbUseTrustedContext(dbschema));
    }


    /*
     * Returns true if the database must authenticate the user.  If false,
     * no authentication is required.
     */
    public static boolean isDbAuthenticationRequired(String dbName) {
        // A null or empty name falls back to the global flag. Otherwise, with authentication on,
        // the registry decides per database. For example, a database not marked for authenticated
        // use returns false even though the global flag is true.
        if (dbName == null || dbName.length() == 0) return(isAuthenticationRequired());
        if (isAuthenticationRequired)  
            return(registry.isDbAuthenticatedUse(dbName));
        else
            return(false);
    }


    /**
     * Generate a nonce that is used in the authentication step.
     * 
     *  @param  context     Request context
     *  @param  object      Request data
     */
    public static void nonce(RequestContext context, DBObject object) {
        // Replies ok:1 with a fresh nonce only when getnonce is 1; any other value gets ok:0 and
        // no errmsg, because both the message and the resource code are null.
        BasicBSONObject obj_out = new BasicBSONObject();

        // Comparing the toString forms accepts the value whether it arrives as an integer (1) or a
        // double (1.0).
        if (!"1".equals(object.get("getnonce").toString()) && !"1.0".equals(object.get("getnonce").toString())) {
            setResponse(context, obj_out, false, 0, null);
        }
        else {
            // The client encodes its key with this nonce before calling authenticate with the same
            // nonce.
            obj_out.put("nonce", ManageRegistry.getNonce());
            setResponse(context, obj_out, true, 0, null);
        }        
    }


    /**
     * Authenticate the client's user/password.  The user name and password
     * are encoded using the nonce from the server.
     * 
     *  @param  context     Request context
     *  @param  object      Request data
     */
    public static void authenticate(RequestContext context, DBObject object) {
        // Checks are ordered: request shape, global flag, registry loaded, per-database use,
        // single-login rule, and only then the user, nonce and key fields. The first check that
        // decides the outcome writes the reply and returns.
        BasicBSONObject obj_out = new BasicBSONObject();

        if (object == null || object.get("authenticate") == null) {
            setResponse(context, obj_out, false, 0, "TXT_2041", null);
            return;                
        }

            // The cast to Number accepts both 1 and 1.0. Any value other than 1 gets TXT_2041.
            int validAuth = ((Number) object.get("authenticate")).intValue();

            if (validAuth != 1) { 
                setResponse(context, obj_out, false, 0, "TXT_2041", null);
                return;                
            }

            else if (!isAuthenticationRequired) {
                setResponse(context, obj_out, true, 0, null);
                return;                
            }

            else if (registry == null || !registry.isRegistryLoaded()) {
                // A configured registry that failed to load refuses every login with TXT_2094
                // instead of letting the client through.
                setResponse(context, obj_out, false, 0, "TXT_2094", null);
                return;                
            }
            else if (!registry.isDbAuthenticatedUse(context.getDBName())) {
                // A database that does not require authentication answers ok without storing any
                // UserAuthentication.
                setResponse(context, obj_out, true, 0, null);
                return;                
            }
            else if (forceSingleAuthentication && context.getUserAuthentication() != null) {
                setResponse(context, obj_out, false, 0, "TXT_2040", null);
                return;
            }           
            else {
                String user = (String) object.get("user");
                if (user == null) {
                    setResponse(context, obj_out, false, 0, "Username was not set");
                    return;
                }

                String nonce = (String) object.get("nonce");
                if (nonce== null) {
                    setResponse(context, obj_out, false, 0, "Nonce was not set");
                    return;
                }

                Object key = object.get("key");
                if (key == null) {
                    setResponse(context, obj_out, false, 0, "Key was not set");
                    return;
                }

                try {
                    // The registry derives the expected token from the nonce, user and database
                    // name. The client's key must equal it exactly; a null token, a mismatch or
                    // any exception all answer code 18 "auth fails".
                    String token = registry.getEncryptedToken(nonce, user, context.getDBName()); 
                    if (token != null && token.equals((String) object.get("key"))) {
                        // Built already authenticated, with the context user and roles taken from
                        // the registry and the nonce kept with it.
                        UserAuthentication userauth = new UserAuthentication(
                                user, context.getDBName(),
                                true, registry.getContextUser(user, context.getDBName()),
                                registry.getRoles(user, context.getDBName()), nonce);

                        // Stored under the current database name, where isUserAuthenticated later
                        // finds it through the context.
                        context.setUserAuthentication(context.getDBName(), userauth);
                        setResponse(context, obj_out, true, 0, null);
                    }
                    else {
                        setResponse(context, obj_out, false, 18, "auth fails");
                    }
                }
                catch (Exception e) {
                    setResponse(context, obj_out, false, 18, "auth fails");
                }
                return;
            }            
    }


    /**
     * Authenticate the client's user/password.  The user name and password
     * are encoded using the nonce from the server using either SHA1 or SHA256
     * 
     *  @param  context     Request context
     *  @param  object      Request data
     */
    

    public static void shaAuthenticate(RequestContext context, DBObject object) {
        // First SCRAM step. It validates the request, looks up the user's stored keys for the
        // chosen mechanism, replies with the server-first-message and leaves an unauthenticated
        // UserAuthentication that verifyClientProof completes.
        BasicBSONObject obj_out = new BasicBSONObject();

        if (object == null || object.get("mechanism") == null || object.get("payload") == null) {
            setResponse(context, obj_out, false, 0, "TXT_2041", null);
                return;
            }

        int validAuth = 0;
        // saslStart must be 1 or 1.0 in either numeric form; any other value gets TXT_2041.
        if ("1".equals(object.get("saslStart").toString()) || "1.0".equals(object.get("saslStart").toString()))  {
                validAuth = 1;
            }

            if (validAuth != 1) { 
                setResponse(context, obj_out, false, 0, "TXT_2041", null);
                return;                
            }

            // use the request's $db when present
            String db = context.getDBName();
        // A $db field overrides the connection's database, so the registry checks, credential
        // lookup and stored UserAuthentication all use the database named in the request.
        if (object.containsField("$db")) {
                db = (String) object.get("$db");                 
            }

        // validate mechanism
        boolean sha1 = false;
        boolean sha256 = false;
        // The mechanism must match one of the two names exactly; a value like "SCRAM-SHA-512" sets
        // neither flag and is refused.
        if(SHA1.equals(object.get("mechanism"))) {
            sha1 = true;
        }
        if(SHA256.equals(object.get("mechanism"))) {
            sha256 = true;
        }
        if (!sha1 && !sha256) {
            setResponse(context, obj_out, false, 0, "TXT_2041", null);
            return;                
        }

            // Same gate order as authenticate, but every per-database decision uses db instead of
            // the context's name.
            if (!isAuthenticationRequired) {
                setResponse(context, obj_out, true, 0, null);
                return;                
            }

            if (registry == null || !registry.isRegistryLoaded()) {
                setResponse(context, obj_out, false, 0, "TXT_2094", null);
                return;                
            }
            if (!registry.isDbAuthenticatedUse(db)) {
                setResponse(context, obj_out, true, 0, null);
                return;                
            }
            if (forceSingleAuthentication && context.getUserAuthentication() != null) {
                setResponse(context, obj_out, false, 0, "TXT_2040", null);
                return;
            }

            // payload might be
            // //n=username,r=fyko+d2lbbFgONRv9qkxdawL
            byte[] payload = (byte[]) object.get("payload");               
            if (payload == null) {
                setResponse(context, obj_out, false, 0, "Payload was not set");
                return;
            }

        DBObject credential;
        try {
            // Turns the client-first-message into keys. For example, bytes "n=u1,r=abc" give n=u1
            // and r=abc; a message without n or r is refused before the registry is read.
            BasicDBObject dict = parsePayload( payload);
            String user = (String) dict.get("n");
            if (user == null){
                setResponse(context, obj_out, false, 0, "Invalid Payload");
                return;
            }
            String clientNonce = (String) dict.get("r");
            if (clientNonce == null){
                setResponse(context, obj_out, false, 0, "Missing nonce in Payload");
                return;
            }
            // The credential holds one subdocument per mechanism, keyed by the SHA1 or SHA256
            // name. A user missing from db stops here with a message naming the database.
            credential = registry.getCredential(user,db);
            if (credential == null) {
                 setResponse(context, obj_out, false, 0, "User does not exist in database " + db);
                 return;
            }
            int mechanism = AUTH_MECH_SHA_1;
            if (sha1) {
                // When the user has no subdocument for the requested mechanism, the reply is
                // "Invalid user's authentication mechanism".
                credential = (DBObject) credential.get(SHA1);
            } else {
                credential = (DBObject) credential.get(SHA256);
                mechanism = AUTH_MECH_SHA_256;
            }            
            if (credential == null) {
                setResponse(context, obj_out, false, 0, "Invalid user's authentication mechanism");
                return;
            }
            // Each of the four fields must be present; a missing one throws, and the catch below
            // answers code 18 with the exception message.
            String salt = credential.get("salt").toString();
            String iterationCount = credential.get("iterationCount").toString();
            String storedKey = credential.get("storedKey").toString();
            String serverKey = credential.get("serverKey").toString();
            
            String nonce = ManageRegistry.getNonce();
            // The server nonce is appended to the client's, e.g. "abc" + "xyz" gives "abcxyz". The
            // reply is r=abcxyz,s=<salt>,i=<count>, and the auth message joins the
            // client-first-bare text, that reply and the final message without proof, which the
            // client signs the same way.
            String combinedNonce = clientNonce + nonce;

            // format server-first-message
            String replyPayload = "r=" + combinedNonce + ",s=" + salt + ",i=" + iterationCount;  
            
            // auth message used for later comparison
            String authMessage = "n=" + user + ",r=" + clientNonce + "," + replyPayload + ",c=biws,r=" + combinedNonce;

            // conversationId is always 1 here and done is false, so the client must follow with a
            // saslContinue carrying its proof. The payload is sent as UTF-8 bytes.
            obj_out.put("conversationId", Integer.valueOf(1));
            obj_out.put("done", Boolean.valueOf(false));
             obj_out.put("payload", Scram.getUTF8Bytes(replyPayload));
                obj_out.put("ok", Integer.valueOf(1));
            context.addToResponse(obj_out);

             // Built with authenticated false and holding the auth message, storedKey, serverKey
             // and mechanism code, which is the state the proof check reads. It is stored under db
             // before any proof arrives, replacing what the context held for that database.
             UserAuthentication userauth = new UserAuthentication(user, db, false, 
                           registry.getContextUser(user, db),  registry.getRoles(user, db), 
                           nonce, authMessage, storedKey, serverKey, mechanism);
                context.setUserAuthentication(db, userauth);

        } catch(Exception e) {
                // Any exception in the step, including a bad cast from the registry, ends with
                // code 18 and the exception text.
                setResponse(context, obj_out, false, 18, "Authentication failed: "+ e.getMessage());
            }
    }


        /**
     * Verify the client's SCRAM proof and reply with the server signature.
     * 
     *  @param  context     Request context
     *  @param  object      Request data
     */
    

    public static void verifyClientProof(RequestContext context, DBObject object) {
        // Second and third SCRAM rounds. It checks the client proof against the state stored by
        // shaAuthenticate and returns the server signature; once that entry is authenticated, a
        // further call just closes the conversation.
        BasicBSONObject obj_out = new BasicBSONObject();
        // Used when the request omits conversationId; the value is echoed back parsed as an int.
        String conversationId = "1";
        // verify nonce and clientProof here
        if (object == null || object.get("payload") == null) {
            setResponse(context, obj_out, false, 0, "TXT_2041", null);
                return;
            }
        if (object.containsField("conversationId")){
            conversationId = object.get("conversationId").toString();
        }
        // payload might be c=biws,r=fyko+d2lbbFgONRv9qkxdawLHo+Vgk7qvUOKUwuWLIWg4l/9SraGMHEE, p=v0X8v3Bz2T0CJGbJQyF0X+HI4Ts=
            byte[] payload = (byte[]) object.get("payload");               
            if (payload == null) {
                setResponse(context, obj_out, false, 0, "Payload was not set");
                return;
            }
            
            // Without a prior shaAuthenticate on this context there is no stored state, and the
            // reply is "Invalid clientProof".
            UserAuthentication userauth =  context.getUserAuthentication();
        if (userauth == null) {
            // no saslStart began this conversation
            setResponse(context, obj_out, false, 0, "Invalid clientProof");
            return;
        }
        // An entry that is already authenticated means the proof round is over. The client's
        // payload is echoed back with done true, so the client stops sending.
        if (userauth.isAuthenticated()) {
            // proof already verified; finish the conversation
             obj_out.put("conversationId", Integer.valueOf(Integer.parseInt(conversationId)));
             obj_out.put("done", Boolean.valueOf(true));
             obj_out.put("payload", payload);
                obj_out.put("ok", Integer.valueOf(1));
            context.addToResponse(obj_out);
            return;
        }

        try {
            BasicDBObject dict = parsePayload( payload);
            // Both p (the proof) and r (the combined nonce) must be present in the
            // client-final-message before the proof is checked.
            String clientProof = (String) dict.get("p");
            if (clientProof == null){
                setResponse(context, obj_out, false, 0, "Missing clientProof from payload");
                return;
            }

            String combinedNonce = (String) dict.get("r");
            if (combinedNonce == null){
                setResponse(context, obj_out, false, 0, "Missing nonce in Payload");
                return;
            }
            // Scram.verifyClientProof works from the state held by the context. A null result
            // means the proof did not match; otherwise the signature goes back as v=<signature>
            // with done still false, which leads the client into the closing round above.
            String serverSignature =  Scram.verifyClientProof(context, clientProof);
            if (serverSignature == null) {
                setResponse(context, obj_out, false, 0, "Invalid clientProof");
                return;
            }

            obj_out.put("conversationId", Integer.valueOf(Integer.parseInt(conversationId)));
            obj_out.put("done", Boolean.valueOf(false));
             obj_out.put("payload", Scram.getUTF8Bytes("v=" + serverSignature));
                obj_out.put("ok", Integer.valueOf(1));
            context.addToResponse(obj_out);
        } catch ( Exception e) {
                setResponse(context, obj_out, false, 18, "Authentication failed: "+ e.getMessage());
            }
    }

       /**
     * Parse the client's scram authentication payload
     * 
     *  @param  payload   the sasl authentication payload
     */
    
    private static BasicDBObject parsePayload(byte[] payload) {
        // Returns an empty object when decoding fails, which callers then report as missing
        // fields.
        BasicDBObject dict = new BasicDBObject();
        String load = new String();
        try {
            // payload might be some encoding scheme, so best to specify
            load = new String( payload, 0, payload.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // can't decode the payload return an empty BasicDBObject
            return dict;
        }
        // Parts without '=' are dropped. Splitting each part at its first '=' keeps padding in
        // base64 values, so "p=ab==" yields p=ab==.
        String[] parts = load.split("\\,");
        for( int i = 0; i < parts.length; i++ ) {
            String[] valueParts = parts[i].split("\\=", 2);
            if (valueParts.length > 1) {
                dict.append(valueParts[0], valueParts[1]);
            }        
        }
        return dict;
    }

    /**
     * Drop any user authentication received from this client.
     * 
     *  @param  context     Request context
     *  @param  object      Request data
     */
    public static void logoutUser(RequestContext context, DBObject object) {
        // Any non-null logout value is accepted; a missing one gets TXT_2042.
        BasicBSONObject obj_out = new BasicBSONObject();

        if (object == null || object.get("logout") == null) {
            setResponse(context, obj_out, false, 0, "TXT_2042", null);
            return;                
        }

        boolean checkNonce = false;

        if (checkNonce) {
            String nonce = (String) object.get("nonce");
            if (nonce== null) {
                setResponse(context, obj_out, false, 0, "Nonce was not set");
                return;
            }

            if (context.getUserAuthentication() != null) { 
                if (!context.getUserAuthentication().getNonce().equals(nonce)) {
                    setResponse(context, obj_out, false, 0, "TXT_2042", null);
                    return;                
                }

                context.setUserAuthentication(context.getDBName(), null);
            }
        }
        else {
            // Clears the stored authentication for the request's database and then replies ok:1.
            context.setUserAuthentication(context.getDBName(), null);
        }
        setResponse(context, obj_out, true, 0, null);
        return;                
    }


    /**
     * Set the response data.
     * 
     *  @param  context     Request context
     *  @param  obj_out     Response data object
     *  @param  good        Set to true if the response was good
     *  @param  code        Code value associated with the msg
     *  @param  msg         Error message
     */
    private static void setResponse(RequestContext context, 
            BasicBSONObject obj_out, boolean good, int code, String msg) 
    {
        // The message is passed as literal text, so no resource lookup happens.
        setResponse(context, obj_out, good, code, null, msg);
    }


    /**
     * Set the response data.
     * 
     *  @param  context     Request context
     *  @param  obj_out     Response data object
     *  @param  good        Set to true if the response was good
     *  @param  code        Code value associated with the msg
     *  @param  msgcode     Resource code for the error message
     *  @param  msg         Error message
     */
    private static void setResponse(RequestContext context, 
            BasicBSONObject obj_out, boolean good, int code, 
            String msgcode, String msg) 
    {
        // Literal text wins over the resource code. For example, modifyUser passes an exception
        // message as msgcode together with a fixed "already exists" text, and only the fixed text
        // reaches errmsg. When both are null, no errmsg is written.
        if (msg == null) {
            if (msgcode != null)
                obj_out.put("errmsg", Messages.getText(msgcode));
        }
        else
            obj_out.put("errmsg", msg);

        // Always writes ok as an Integer, replacing any Double ok a caller put earlier into the
        // same object.
        if (good) {
            obj_out.put("ok",  Integer.valueOf(1));
        }
        else {
            obj_out.put("ok",  Integer.valueOf(0));
        }

        // A code is added only when positive. Code 11, used by removeUser on failure, also gets
        // codeName UserNotFound.
        if (code > 0) {
            obj_out.put("code", Integer.valueOf(code));
            if(code == 11){
                obj_out.put("codeName", "UserNotFound");
            }
        }

        context.addToResponse(obj_out);
    }
    /**
     * Clears the shared busy flag before writing, so every reply sent through here releases the
     * registry whether it reports success or failure.
     */
    private static void setResponseUnblock(RequestContext context, 
        BasicBSONObject obj_out, boolean good, int code, 
        String msgcode, String msg) 
    {
        registryIsBlocked = false;
        setResponse(context, obj_out, good, code, msgcode, msg);
    }

    /**
     * Creation path of modifyUser: a password is always required and the mechanism defaults to
     * both SHA variants.
     */
    public static boolean insertUser(RequestContext context, DBObject obj_in) {
        return modifyUser(context, obj_in, true);
    }        
    /**
     * Needs PRIV_USER_ADMIN through the admin check. Success is decided after the fact: the reply
     * counts as good exactly when the try block did not put an errmsg.
     */
    public static void usersInfo(RequestContext context, DBObject obj_in) {
        BasicBSONObject obj_out = new BasicBSONObject();

        if (!isAdminAuthenticated(context, UserAuthentication.PRIV_USER_ADMIN)) {
            context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
            return;
        }
        if (registryIsBlocked) {
            setResponse(context, obj_out, false, 0, "Registry is locked, try again later");
        }
        registryIsBlocked = LOCK_REGISTRY;

        try {
            // A non-boolean showCredentials, or any registry error, throws here and is reported as
            // errmsg with ok 0.
            BasicDBList userList = getUsersInfoList(context,  obj_in);
            obj_out.put("users", userList);
            obj_out.put("ok", Double.valueOf(1));
        } catch ( Exception e) {
            obj_out.put("errmsg", e.toString());
            obj_out.put("ok", Double.valueOf(0));
        }
        setResponseUnblock(context, obj_out, !obj_out.containsField("errmsg"), 0, null, null);            
    }

    /**
     * Lists users of the request's database as Mongo-style user documents. With no registry, the
     * list is empty.
     */
    public static BasicDBList getUsersInfoList(RequestContext context, DBObject obj_in) {

        String[] userNames = new String[0];
        String[] dbUsers = new String[0];
        String db = context.getDBName();
        boolean showCredentials = false;
        if (registry != null) {
    
            // A string usersInfo asks about one user; any other value, such as 1 or a document,
            // asks for every name in the registry. getDbUsers then keeps only the names known in
            // db.
            if (obj_in.get("usersInfo") instanceof String) {
                userNames = new String[1];
                userNames[0] = obj_in.get("usersInfo").toString();
            } 
            else {
                userNames = registry.getUserNames();
            }
            if(obj_in.containsField("showCredentials")){
                showCredentials = (Boolean) obj_in.get("showCredentials");
            }
            dbUsers = registry.getDbUsers(db, userNames);
        } 
        BasicDBList userList = new BasicDBList(); 
        for (String user : dbUsers) {
            BasicDBObject userObj = new BasicDBObject();
            // _id joins the database and user name with a dot, e.g. "test" and "u1" give
            // "test.u1".
            userObj.put("_id", db + "."  + user);
            userObj.put("user", user);
            userObj.put("db", db);
            
            ArrayList<String> mechanismList = new ArrayList<String>();     
            // Without a registry both names are listed. Any code other than 1 or 2 is also shown
            // as both.
            int mechanism = AUTH_MECH_SHA_BOTH;
            if (registry != null)    
                mechanism = registry.getAuthMechanism(user,db);

            if( mechanism == AUTH_MECH_SHA_1) {
                mechanismList.add(SHA1);
            } else if ( mechanism == AUTH_MECH_SHA_256) {
                mechanismList.add(SHA256);
            } else {
                mechanismList.add(SHA1);
                mechanismList.add(SHA256);
            }
            // Credentials are included only on request and only when the registry has them.
            if(showCredentials) {
                DBObject credential = null;
                if (registry != null)
                    credential = registry.getCredential(user,db);
                if(credential != null) {
                    userObj.put("credentials",credential);
                }
            }
            if (registry != null) {

                // Registry roles are converted to Mongo role names, and each is reported as
                // belonging to the current database.
                ArrayList<String> roleList = ManageRegistry.getMongoRoles(registry.getRoles(user, db));
                ArrayList<BasicBSONObject> roles = new ArrayList<BasicBSONObject>();
                for (String role : roleList) {
                    BasicBSONObject roleObj = new BasicBSONObject();
                    roleObj.put("role", role);
                    roleObj.put("db", db);
                    roles.add(roleObj);
                }
                userObj.put("roles", roles);
                DBObject customdata = null;
                customdata = (DBObject) registry.getCustomData(user, db);
                if (customdata != null)
                    userObj.put("customData", customdata);
            }
            userObj.put(MECHANISM, mechanismList);
            userList.add(userObj);
        }
        return userList;
    }

    /**
     * Same user list as usersInfo, wrapped as a cursor reply. Cursor id 0 means there are no
     * further batches, and ns names db.system.users.
     */
    public static void findUsersInfo(RequestContext context, DBObject obj_in) {
        BasicBSONObject obj_out = new BasicBSONObject();

        if (!isAdminAuthenticated(context, UserAuthentication.PRIV_USER_ADMIN)) {
            context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
            return;
        }
        if (registryIsBlocked) {
            setResponse(context, obj_out, false, 0, "Registry is locked, try again later");
        }
        registryIsBlocked = LOCK_REGISTRY;

        BasicBSONObject cursor = new BasicBSONObject();

        try {
            BasicDBList userList = getUsersInfoList(context, obj_in);
            cursor.put("id", Long.valueOf(0));
            cursor.put("ns", context.getDBName() + ".system.users" );
            cursor.put("firstBatch", userList);
            obj_out.put("cursor", cursor);
            obj_out.put("ok", Double.valueOf(1));
        } catch (Exception e) {
            obj_out.put("errmsg", e.toString());
            obj_out.put("ok", Double.valueOf(0));
        }

        setResponseUnblock(context, obj_out, !obj_out.containsField("errmsg"), 0, null, null);            
    }

    /**
     * Performs no privilege check, always replies with an empty first batch under db.system.roles,
     * and always reports good.
     */
    public static void findRoles(RequestContext context, DBObject obj_in) {
        BasicBSONObject obj_out = new BasicBSONObject();
        if (registryIsBlocked) {
            setResponse(context, obj_out, false, 0, "Registry is locked, try again later");
        }
        registryIsBlocked = LOCK_REGISTRY;

        BasicBSONObject cursor = new BasicBSONObject();

        try {
            // roles are not tracked; reply with an empty batch
            BasicDBList userList  = new BasicDBList();
            cursor.put("id", Long.valueOf(0));
            cursor.put("ns", context.getDBName() + ".system.roles" );
            cursor.put("firstBatch", userList);
            obj_out.put("cursor", cursor);
            obj_out.put("ok", Double.valueOf(1));
        } catch (Exception e) {
            obj_out.put("errmsg", e);
            obj_out.put("ok", Double.valueOf(0));
        }

        setResponseUnblock(context, obj_out, true, 0, null, null);            
    }
    
    /**
     * Returns the mechanism names for one user without writing a reply on success. Unlike
     * getUsersInfoList, a code other than 1, 2 or 3 yields an empty list.
     */
    public static ArrayList<String> getAuthMechsForUser(RequestContext context, String db, String user) {
        BasicBSONObject obj_out = new BasicBSONObject();

        ArrayList<String> mechanismList = new ArrayList<String>(); 
        if( registry == null) 
        {
            return mechanismList;
        }
        if (registryIsBlocked) {
            setResponse(context, obj_out, false, 0, "Registry is locked, try again later");
            return mechanismList;
        }
        registryIsBlocked = LOCK_REGISTRY;

        try {
             
            // The busy flag is released right after the registry read, before the code is mapped
            // to names.
            int mechanism = registry.getAuthMechanism(user,db);

            registryIsBlocked = false;
            if( mechanism == AUTH_MECH_SHA_1) {
                mechanismList.add(SHA1);
            } else if ( mechanism == AUTH_MECH_SHA_256) {
                mechanismList.add(SHA256);
            } else if( mechanism == AUTH_MECH_SHA_BOTH){
                mechanismList.add(SHA1);
                mechanismList.add(SHA256);
            }            
        } catch (Exception e) {
            obj_out.put("errmsg", e);
            obj_out.put("ok", Double.valueOf(0));
                // A failure is written to the context as a reply and the caller still receives an
                // empty list.
                setResponseUnblock(context, obj_out, false, 0, null, null);  
        }
        return mechanismList;
    }        

    /**
     * Shared by insertUser (add true) and updateUser (add false). The steps run in order:
     * privilege, registry present, not busy, user name, roles, password rule, role placement,
     * mechanisms, registry write, then optional roles in other databases. Every failure after the
     * busy check replies through setResponseUnblock and returns false.
     */
    private static boolean modifyUser(RequestContext context, DBObject obj_in, boolean add) {
        if (!isAdminAuthenticated(context, UserAuthentication.PRIV_USER_ADMIN)) {
            context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
            return false;
        }

        BasicBSONObject obj_out = new BasicBSONObject();

        if (registry == null) {
            setResponse(context, obj_out, false, 0, 
                    "Registration file is not available. Please start wire listener with -registrationFile option.");
            return false;
        }

        if (registryIsBlocked) {
            setResponse(context, obj_out, false, 0, "Registry is locked, try again later");
            return false;
        }
        registryIsBlocked = LOCK_REGISTRY;

        String user = null;

        // Later fields override earlier ones: with both user and createUser present, createUser
        // wins, and updateUser beats both.
        if (obj_in.get("user") != null)
            user = (String) obj_in.get("user");

        if (obj_in.get("createUser") != null)
            user = (String) obj_in.get("createUser");

        if (obj_in.get("updateUser") != null)
            user = (String) obj_in.get("updateUser");

        if (user == null) {
            setResponseUnblock(context, obj_out,  false, 0, "Username was not set", null);
            return false;
        }

        String pwd = null;
        if (obj_in.get("pwd") != null)
            pwd = (String) obj_in.get("pwd");

        String dbname = context.getDBName();

        String[] roles = null;

        // A missing roles field is accepted and leaves roles null. A list may mix plain names and
        // {role, db} documents; a document whose db differs from the current database leaves a
        // null slot in the array. A roles value that is not a list is rejected.
        boolean goodroles = false;
        if (obj_in.get("roles") == null) {
            goodroles = true;
        }
        else if (obj_in.get("roles") instanceof DBObject) {
            DBObject broles = (DBObject) obj_in.get("roles");
            if (broles instanceof BasicDBList) {
                goodroles = true;
                BasicDBList lroles = (BasicDBList) obj_in.get("roles");
                if (lroles.size() > 0) {
                    roles = new String[lroles.size()];                    
                    for (int i = 0; i < lroles.size(); i++) {
                        if (lroles.get(i) instanceof  String) {
                            roles[i] = (String) lroles.get(i);
                        } else if (lroles.get(i) instanceof  DBObject) {
                            DBObject oroles = (DBObject) lroles.get(i);
                            if (oroles.get("role") instanceof String && 
                                    dbname.equals( oroles.get("db"))) {
                                roles[i] = (String) oroles.get("role");
                            }
                        }
                    }
                }
            }
        }

        if (!goodroles) {
            setResponseUnblock(context, obj_out, false, 0, "Invalid roles", null);
            return false;
        }

        // Adding always needs a password. An update may omit it only when roles are supplied.
        if (pwd == null && (add || roles == null)) {
            setResponseUnblock(context, obj_out, false, 0, "Password was not set", null);
            return false;
        }

        // The Mongo role names are converted into two registry role strings: one for this database
        // and one for any database.
        String dbroles = ManageRegistry.convertMongoRoles(roles);
        String anyroles = ManageRegistry.convertMongoRolesAny(roles);

        // Outside the admin database, the any-database string must equal "0000". In admin, at most
        // one of the two strings may differ from "0000".
        if (!isCentralDb(dbname)) {
            if (!anyroles.equalsIgnoreCase("0000")) {
                setResponseUnblock(context, obj_out, false, 0, "Invalid role assignment", null);
                return false;
            }
        }
        else {
            if (!dbroles.equalsIgnoreCase("0000") && !anyroles.equalsIgnoreCase("0000"))  {
                setResponseUnblock(context, obj_out, false, 0, "Invalid role assignment", null);
                return false;
            }
        }

        int mechanism = 0;
        boolean goodMechanism = false;
        boolean sha1 = false, sha256 = false;
        // A missing mechanisms field is accepted. Otherwise it must be a list containing at least
        // one of the two known names; unknown names are skipped, and an empty list is refused.
        if (obj_in.get(MECHANISM) == null){
            goodMechanism = true;
        }
        else if (obj_in.get(MECHANISM) instanceof DBObject) {
            DBObject tempmech = (DBObject) obj_in.get(MECHANISM);
            if (tempmech instanceof BasicDBList) {
                BasicDBList mechArray = (BasicDBList)obj_in.get(MECHANISM);
                for ( int i =0; i< mechArray.size(); i++) {
                    if (mechArray.get(i) instanceof String) {
                        if ( SHA1.equals(mechArray.get(i) ) ) {
                            sha1 = true;
                            goodMechanism = true;
                        } else if ( SHA256.equals(mechArray.get(i) ) ) {
                            sha256 = true;  
                            goodMechanism = true;
                        }
                    }
                }
            }
        }
        if (!goodMechanism ) {
            setResponseUnblock(context, obj_out, false, 0, "Invalid Authentication Mechanisms", null);
            return false;
        }
        // With no mechanism listed, an add stores AUTH_MECH_SHA_BOTH and an update passes 0 to
        // changeUser.
        if (sha1)
            mechanism = AUTH_MECH_SHA_1;
        else if ( sha256 ) 
            mechanism =AUTH_MECH_SHA_256;
        else if(add) 
            mechanism = AUTH_MECH_SHA_BOTH;
        
        DBObject customdata = null;
        if (obj_in.containsField(CUSTOMDATA)){
            customdata = (DBObject)obj_in.get(CUSTOMDATA);
        }
        try {
            if (add) {
                // When the any-database string is "0000", the user is written under dbname with
                // the database roles (or null when no roles were given). Otherwise the user is
                // written with a null database and the any-database roles.
                if (anyroles.equalsIgnoreCase("0000")) {
                    if (roles == null)
                        registry.addUser(user, pwd, dbname, null, null, mechanism,customdata);
                    else
                        registry.addUser(user, pwd, dbname, dbroles, null, mechanism,customdata);
                }
                else {
                    registry.addUser(user, pwd, null, anyroles, null, mechanism,customdata);
                }
            }
            else {
                // An update without roles keeps dbname and passes null roles.
                if (roles == null)
                    registry.changeUser(user, pwd, dbname, null, null, mechanism,customdata);
                else if (anyroles.equalsIgnoreCase("0000")) {                    
                    registry.changeUser(user, pwd, dbname, dbroles, null, mechanism,customdata);
                }
                else {
                    registry.changeUser(user, pwd, null, anyroles, null, mechanism,customdata);
                }
            }

            setResponseUnblock(context, obj_out, true, 0, null, null);            
        }
        catch (Exception ex) {
            // Because a literal text is passed, every failure here is reported as "already exists"
            // for this user and database, whatever the exception said.
            setResponseUnblock(context, obj_out, false, 0, ex.getMessage(), 
                    "User '" + user + "@" + dbname + "' already exists");            
            return false;
        }

        // otherDBRoles maps database names to String[] role lists; entries of any other type are
        // skipped. Each list must convert to "0000" for any database, and its database roles are
        // then added or changed under that key with the same password, mechanism and customData.
        boolean result = true;
        DBObject others = null;
        if (obj_in.get("otherDBRoles") != null) {
            others = (DBObject) obj_in.get("otherDBRoles");

            Set<Map.Entry<String, Object>> entries = others.entrySet();
            Iterator<Map.Entry<String, Object>> it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next( );
                String key = entry.getKey();
                try {
                    if (entry.getValue() instanceof String[]) {
                        roles = (String[]) entry.getValue();
                        if (roles != null && roles.length > 0) {
                            anyroles = ManageRegistry.convertMongoRolesAny(roles);

                            if (!anyroles.equalsIgnoreCase("0000")) {
                                setResponseUnblock(context, obj_out, false, 0, "Invalid role assignment", null);
                                result = false;
                                break;                                
                            }
                            dbroles = ManageRegistry.convertMongoRoles(roles);
                            // Lists with no roles for that database cause no registry write. Each
                            // write that succeeds sends one more ok reply.
                            if (!dbroles.equalsIgnoreCase("0000"))  {
                                if (add) 
                                    registry.addUser(user, pwd, key, dbroles, null, mechanism,customdata);
                                else
                                    registry.changeUser(user, pwd, key, dbroles, null, mechanism,customdata);

                                setResponseUnblock(context, obj_out, true, 0, null, null);            
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    setResponseUnblock(context, obj_out, false, 0, ex.getMessage(), null);
                    return false;
                }
            }
        }

        // Releases the busy flag on the paths that did not already reply through
        // setResponseUnblock.
        if (registryIsBlocked) {
            registryIsBlocked = false;
        }

        return(result);
    }


    /**
     * Only "admin" in any letter case counts as the central database.
     */
    private static boolean isCentralDb(String dbname) {
        if (dbname.equalsIgnoreCase("admin")) { 
            return(true);
        }
        return(false);
    }

    /**
     * Uses the per-database privilege check, whereas creating and updating users use the admin
     * check.
     */
    public static boolean removeUser(RequestContext context, DBObject obj_in) {
        if (!isUserAuthenticated(context, UserAuthentication.PRIV_USER_ADMIN)) {
            context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
            return false;
        }

        BasicBSONObject obj_out = new BasicBSONObject();

        if (registryIsBlocked) {
            setResponse(context, obj_out, false, 0, "Registry is locked, try again later");
            return false;
        }
        registryIsBlocked = LOCK_REGISTRY;

        String user = null;

        if (obj_in.get("user") != null) {
            user = (String) obj_in.get("user");
        }

        // dropUser overrides user when both are present.
        if (obj_in.get("dropUser") != null) {
            user = (String) obj_in.get("dropUser");
        }

        if (user == null) {
            setResponseUnblock(context, obj_out, false, 0, "Username was not set", null);
            return false;
        }

        String dbname = context.getDBName();
        // The registry stores central-database users under a null database name.
        if (isCentralDb(context.getDBName())) {
            // Use null for the central database.
            dbname = null;
        }

        try {
            registry.removeUser(user, dbname);
            setResponseUnblock(context, obj_out,  true, 0, null, null);            
        }
        catch (Exception ex) {            
            // Code 11 adds codeName UserNotFound to the reply. The literal "not found" text
            // replaces the exception message.
            setResponseUnblock(context, obj_out, false, 11, ex.getMessage(), 
                    "User '" + user + "@" + dbname + "' not found");
            return false;
        }

        if (registryIsBlocked) {
            registryIsBlocked = false;
        }

        return(true);
    }


    /**
     * Removes every registry user of the request's database. It replies with the count n and ok 1,
     * or ok 0 with n still 0 when the registry throws.
     */
    public static void dropAllUsers(RequestContext context) {
        if (!isUserAuthenticated(context, UserAuthentication.PRIV_USER_ADMIN)) {
            context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
            return;
        }

        BasicBSONObject obj_out = new BasicBSONObject();

        int  n = 0;
        double ok = 1;

        if (registryIsBlocked) {
            setResponse(context, obj_out, false, 0, "Registry is locked, try again later");
        }
        registryIsBlocked = LOCK_REGISTRY;

        String dbname = context.getDBName();
        try {
            n = registry.removeAllUsers(dbname);
        }
        catch (Exception ex) {
            ok = 0;
        }

        if (registryIsBlocked) {
            registryIsBlocked = false;
        }        

        // n is sent as a Long and ok as a Double in a reply built directly, without setResponse.
        obj_out.put("n", Long.valueOf(n));
        obj_out.put("ok", Double.valueOf(ok));
        context.addToResponse(obj_out);        
    }

    public static boolean updateUser(RequestContext context, DBObject obj_in) {
        return(modifyUser(context, obj_in, false));
    }        


    /**
     * Shared by grant and revoke. grant chooses which command field names the user; without it, or
     * when grantRolesToUser is absent, revokeRolesFromUser is read instead.
     */
    public static boolean modifyUserRoles(RequestContext context, 
            DBObject obj_in, boolean grant) 
    {
        if (!isUserAuthenticated(context, UserAuthentication.PRIV_USER_ADMIN)) {
            context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
            return false;
        }

        BasicBSONObject obj_out = new BasicBSONObject();

        if (registryIsBlocked) {
            setResponse(context, obj_out, false, 0, "Registry is locked, try again later");
            return false;
        }
        registryIsBlocked = LOCK_REGISTRY;

        String user = null;
        if (grant && obj_in.get("grantRolesToUser") != null) {
            user = (String) obj_in.get("grantRolesToUser");
        }
        else if (obj_in.get("revokeRolesFromUser") != null) {
            user = (String) obj_in.get("revokeRolesFromUser");
        }

        if (user == null) {
            setResponseUnblock(context, obj_out, false, 0, "Username was not set", null);
            return false;
        }

        String dbname = context.getDBName();
        String[] roles = null;
        boolean goodroles = false;
        // Roles are parsed the same way as in modifyUser: plain names, or {role, db} documents
        // whose db equals the current database.
        if (obj_in.get("roles") == null) {
            goodroles = true;
        }
        else if (obj_in.get("roles") instanceof DBObject) {
            DBObject broles = (DBObject) obj_in.get("roles");
            if (broles instanceof BasicDBList) {
                goodroles = true;
                BasicDBList lroles = (BasicDBList) obj_in.get("roles");
                if (lroles.size() > 0) {
                    roles = new String[lroles.size()];                    
                    for (int i = 0; i < lroles.size(); i++) {
                        if (lroles.get(i) instanceof  String) {
                            roles[i] = (String) lroles.get(i);
                        } else if (lroles.get(i) instanceof  DBObject) {
                            DBObject oroles = (DBObject) lroles.get(i);
                            if (oroles.get("role") instanceof String && 
                                    dbname.equals( oroles.get("db"))) {
                                roles[i] = (String) oroles.get("role");
                            }
                        }
                    }
                }
            }
        }

        if (!goodroles) {
            setResponseUnblock(context, obj_out, false, 0, "Invalid roles", null);
            return false;
        }

        String dbroles = ManageRegistry.convertMongoRoles(roles);
        String anyroles = ManageRegistry.convertMongoRolesAny(roles);

        // At least one of the two converted strings must differ from "0000", so an empty or
        // unmatched role list is refused.
        if (dbroles.equalsIgnoreCase("0000") && anyroles.equalsIgnoreCase("0000"))  {
            setResponseUnblock(context, obj_out, false, 0, "Invalid role assignment", null);
            return false;
        }

        try {
            // The two strings are merged into one role value that registry.updateRoles adds or
            // removes according to grant.
            String mergedRoles = ManageRegistry.mergeRoles(dbroles, anyroles, true);
            registry.updateRoles(user, dbname, mergedRoles, grant);
            setResponseUnblock(context, obj_out, true, 0, null, null);            
        }
        catch (Exception ex) {
            setResponseUnblock(context, obj_out, false, 0, ex.getMessage(), null);
            return false;
        }

        if (registryIsBlocked) {
            registryIsBlocked = false;
        }

        return(true);
    }


    /**
     * Replies ok:1 when isUserRegistered returns normally and "duplicate username" when it throws.
     * The admin database is checked under a null database name.
     */
    public static void checkDuplicateUser(RequestContext context, DBObject obj_in) {
        if (!isUserAuthenticated(context, UserAuthentication.PRIV_USER_ADMIN)) {
            // Uses this class's own not-authorized reply rather than the one from
            // UserAuthentication.
            context.addToResponse(getResponseNotAuthAccess());
            return;
        }

        BasicBSONObject obj_out = new BasicBSONObject();

        String user = null;

        if (obj_in.get("user") != null) {
            user = (String) obj_in.get("user");
        }

        if (user == null) {
            context.addToResponse(getResponseError("Username was not set"));
            return;
        }

        try {
            if (context.getDBName().equalsIgnoreCase("admin")) {
                registry.isUserRegistered(user, null);
            } else {
                registry.isUserRegistered(user, context.getDBName());
            }
            obj_out.put("ok",  Integer.valueOf(1));
            context.addToResponse(obj_out);
        }
        catch (Exception ex) {
            context.addToResponse(getResponseError("duplicate username"));
            return;
        }
    }


    /**
     * A fresh reply object is built on each call, so callers may change it without affecting
     * others.
     */
    public static BSONObject getResponseNotAuthAccess() {
        BasicBSONObject obj_out = new BasicBSONObject();
        obj_out.put("errmsg", "not authorized");
        obj_out.put("ok", Double.valueOf(0));
        return(obj_out);
    }
    

    /**
     * Builds an error reply with the given text and ok 0 as a Double.
     */
    public static BasicBSONObject getResponseError(String msgtext) {
        BasicBSONObject obj_out = new BasicBSONObject();
        obj_out.put("errmsg", msgtext);
        obj_out.put("ok",  Double.valueOf(0));
        return(obj_out);
    }
}
