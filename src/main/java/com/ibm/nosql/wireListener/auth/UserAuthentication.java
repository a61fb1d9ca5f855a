/*
 * Holds one user's authentication state for one database: identity, the authenticated flag, the
 * SCRAM exchange values and a seven-slot privilege table built from a role string. A role string
 * has four positions, read, read-write, db-admin and user-admin, and the constructor maps each
 * granted position onto one or more PRIV_ slots; makeRoles turns user input into that
 * four-character form. isAuthenticated(dbName, priv) is the combined check: same database,
 * authenticated flag set, and hasAccess for the privilege. Static helpers build the BSON error
 * documents sent for refused requests.
 */
package com.ibm.nosql.wireListener.auth;

import com.ibm.nosql.json.api.DBException;
import com.ibm.nosql.json.resources.Messages;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;

public class UserAuthentication {

	public static final int POS_READ = 0;
	public static final int POS_READ_WRITE = 1;
	public static final int POS_DB_ADMIN = 2;
	public static final int POS_USER_ADMIN = 3;
	public static final int PRIV_ANY = 0;
	public static final int PRIV_READ = 1;
	public static final int PRIV_READ_WRITE = 2;
	public static final int PRIV_USER_ADMIN = 3;
	public static final int PRIV_INDEX_ADMIN = 4;
	public static final int PRIV_COLL_ADMIN = 5;
	public static final int PRIV_DB_ADMIN = 6;
	private static final int PRIV_LEN = 7;
	/**
	 * Indexed by the PRIV_ constants, holding '1' for granted and '0' for refused.
	 */
	private char[] priv = new char[PRIV_LEN];

	private String userid = null;
	private boolean isAuthenticated = false;
	private String contextUser = null;
	private String dbname = null;
	private String authMessage = null;
	private String storedKey = null;
	private String serverKey = null;
	private int mechanism = 0;
	private boolean doRoleChecks = true;
	private String nonce = null;

	public UserAuthentication(
			String userid,
			String dbname,
			boolean isAuthenticated,
			String contextUser,
			String roles,
			String nonce,
			String authMessage,
			String storedKey,
			String serverKey,
			int mechanism) {

		this.userid = userid;
		this.dbname = dbname;
		this.isAuthenticated = isAuthenticated;
		this.contextUser = contextUser;
		this.nonce = nonce;
		this.authMessage = authMessage;
		this.storedKey = storedKey;
		this.serverKey = serverKey;
		this.mechanism = mechanism;

		// With no roles every slot starts granted, except user admin, which is reset below; with
		// roles every slot starts refused and is granted position by position.
		char sel = '0';
		if (roles == null || roles.length() == 0)
			sel = '1';

		for (int i = 0; i < PRIV_LEN; i++)
			priv[i] = sel;

		priv[POS_USER_ADMIN] = '0';

		// Example: "rw00" grants ANY, READ, READ_WRITE, INDEX_ADMIN and COLL_ADMIN and leaves
		// DB_ADMIN and USER_ADMIN refused. Positions past the string's end stay refused, so "r"
		// grants only ANY and READ.
		if (roles != null && roles.length() > 0) {
			doRoleChecks = true;
			StringBuffer buf = new StringBuffer(roles);
			if (buf.charAt(POS_READ) == '1' || buf.charAt(POS_READ) == 'r') {
				priv[PRIV_ANY] = '1';
				priv[PRIV_READ] = '1';
			}
			// Read-write implies index and collection admin but not READ itself, so "0w00" leaves
			// READ refused.
			if (roles.length() > POS_READ_WRITE
					&& (buf.charAt(POS_READ_WRITE) == '1' || buf.charAt(POS_READ_WRITE) == 'w')) {
				priv[PRIV_ANY] = '1';
				priv[PRIV_READ_WRITE] = '1';
				priv[PRIV_INDEX_ADMIN] = '1';
				priv[PRIV_COLL_ADMIN] = '1';
			}
			if (roles.length() > POS_DB_ADMIN
					&& (buf.charAt(POS_DB_ADMIN) == '1' || buf.charAt(POS_DB_ADMIN) == 'd')) {
				priv[PRIV_ANY] = '1';
				priv[PRIV_DB_ADMIN] = '1';
				priv[PRIV_INDEX_ADMIN] = '1';
				priv[PRIV_COLL_ADMIN] = '1';
			}
			if (roles.length() > POS_USER_ADMIN
					&& (buf.charAt(POS_USER_ADMIN) == '1' || buf.charAt(POS_USER_ADMIN) == 'u')) {
				priv[PRIV_ANY] = '1';
				priv[PRIV_USER_ADMIN] = '1';
			}
		}
	}

	public UserAuthentication(
			String userid,
			String dbname,
			boolean isAuthenticated,
			String contextUser,
			String roles,
			String nonce) {
		
		this(userid,dbname,isAuthenticated,contextUser,roles,nonce,null,null,null,0);
	}

	public void setAuthenticated(boolean isAuthenticated) {

		this.isAuthenticated = isAuthenticated;
	}

	/**
	 * Checks if a user has the required level of permission off the database.
	 * 
	 * @param requestPriv privilege index between 0 and 6
	 * @return true if it access is allowed, false otherwise. Returns false if
	 *         the request priv is out of range.
	 */
	public boolean hasAccess(int requestPriv) {

		if (!doRoleChecks)
			return true;
		// Out-of-range values are refused rather than indexing past the table.
		if (requestPriv < PRIV_ANY || requestPriv >= PRIV_LEN)
			return false;

		return priv[requestPriv] == '1';

	}

	public String getDbName() {
		return dbname;
	}

	public String getUserId() {
		return userid;
	}

	public String getContextUser() {
		return contextUser;
	}

	public String getNonce() {
		return nonce;
	}

	public String getAuthMessage() {
		return authMessage;
	}

	public String getStoredKey() {
		return storedKey;
	}

	public String getServerKey() {
		return serverKey;
	}

	public int getMechanism() {
		return mechanism;
	}

	/**
	 * Dropped once a proof is verified; the nonce and mechanism are kept.
	 */
	public void removeAuthKeys() {
		authMessage = null;
		storedKey = null;
		serverKey = null;
	}

	public boolean isAuthenticated() {
		return this.isAuthenticated;
	}

	public boolean isAuthenticated(String dbName, int priv) {

		// The database names must match exactly; a null on either side refuses access.
		if (this.dbname != null && dbName != null && this.dbname.equals(dbName)) {
			return this.isAuthenticated && this.hasAccess(priv);
		}

		return false;
	}

	/**
	 * The three refusal documents differ: query and write carry $err and a code, write also
	 * reports n 0 and ok 1, and access carries errmsg with ok 0.0.
	 */
	public static BSONObject getResponseNotAuthQuery() {
		BasicBSONObject obj_out = new BasicBSONObject();
		obj_out.put("$err", "not authorized for query");
		obj_out.put("code", Integer.valueOf(16550));
		return obj_out;
	}

	public static BSONObject getResponseNotAuthWrite() {
		BasicBSONObject obj_out = new BasicBSONObject();
		obj_out.put("$err", "not authorized for insert");
		obj_out.put("code", Integer.valueOf(16544));
		obj_out.put("n", Integer.valueOf(0));
		obj_out.put("ok", Integer.valueOf(1));
		return obj_out;
	}

	public static BSONObject getResponseNotAuthAccess() {
		BasicBSONObject obj_out = new BasicBSONObject();
		obj_out.put("errmsg", "unauthorized");
		obj_out.put("ok", Double.valueOf(0.0));
		return obj_out;
	}

	/**
	 * All four role positions refused; also what makeRoles returns for null or empty input.
	 */
	public static final String NO_ROLE = "0000";

	// Initialize roles to 0000
	public static String initRoles() {
		return NO_ROLE;
	}

	// Set roles given input of r, w, d and u
	// Accepts 0 or - for no permission
	// and 1, r, w, d or u for permission
	public static String makeRoles(String inrole) {
		//If inrole is null, default is no role
		if (inrole == null || inrole.length() == 0)
			return initRoles();

		// Each position accepts only its own letter or '1' to grant and '0' or '-' to refuse, so
		// "r-d0" gives "1010" while "rrrr" throws DBException at position 1. Input shorter than
		// four characters makes charAt throw an IndexOutOfBoundsException, and characters past the
		// fourth are ignored.
		StringBuffer outbuf = new StringBuffer("0000");
		StringBuffer inbuf = new StringBuffer(inrole);

		if (inbuf.charAt(POS_READ) == 'r' || inbuf.charAt(POS_READ) == '1')
			outbuf.setCharAt(POS_READ, '1');
		else if (inbuf.charAt(POS_READ) != '0' && inbuf.charAt(POS_READ) != '-') 
			throw new DBException(Messages.getText("TXT_2022", new Object[]{inrole}));
		

		if (inbuf.charAt(POS_READ_WRITE) == 'w' || inbuf.charAt(POS_READ_WRITE) == '1')
			outbuf.setCharAt(POS_READ_WRITE, '1');
		else if (inbuf.charAt(POS_READ_WRITE) != '0' && inbuf.charAt(POS_READ_WRITE) != '-')
			throw new DBException(Messages.getText("TXT_2022", new Object[]{inrole}));
		
		if (inbuf.charAt(POS_DB_ADMIN) == 'd' || inbuf.charAt(POS_DB_ADMIN) == '1')
			outbuf.setCharAt(POS_DB_ADMIN, '1');
		else if (inbuf.charAt(POS_DB_ADMIN) != '0' && inbuf.charAt(POS_DB_ADMIN) != '-')
			throw new DBException(Messages.getText("TXT_2022", new Object[]{inrole}));
		
		if (inbuf.charAt(POS_USER_ADMIN) == 'u' || inbuf.charAt(POS_USER_ADMIN) == '1')
			outbuf.setCharAt(POS_USER_ADMIN, '1');
		else if (inbuf.charAt(POS_USER_ADMIN) != '0' && inbuf.charAt(POS_USER_ADMIN) != '-')
			throw new DBException(Messages.getText("TXT_2022", new Object[]{inrole}));
		
		return outbuf.toString();
	}
}
