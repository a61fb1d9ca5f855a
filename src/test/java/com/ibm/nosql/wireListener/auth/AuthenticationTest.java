/*
 * Exercises the listener's user registry and authentication end to end. It covers the registry
 * command line run as a child process and SCRAM-SHA-1 and SCRAM-SHA-256 logins computed here as a
 * client would. It also covers role-based access, user management by commands and by legacy writes
 * to system.users, persistence across a restart, and the nonce login of a user read from a
 * serialized credential cache. Before each test, makeTheFirstUser creates a new temporary folder
 * whose registry file holds the admin user of shop with roles rw-u; each listener is then started
 * on that same file.
 */
package com.ibm.nosql.wireListener.auth;

import static com.ibm.nosql.socket.WireClient.doc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.nosql.json.auth.CredentialCache;
import com.ibm.nosql.socket.ListenerProcess;
import com.ibm.nosql.socket.WireClient;
import org.bson.BSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class AuthenticationTest {

	private File folder;
	private File registry;

	/** The registry command line, run as its users run it: its exit status and output. */
	private String registry(String... args) throws Exception {
		// Runs RegistryUtils in a new JVM on the test class path, always pointing it at this
		// test's registry file before the given arguments.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), RegistryUtils.class.getName(), "-registrationFile", registry.getPath()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// Returns the exit status, a space and the trimmed output, e.g. "0 addUser done: <path>";
		// the output is read to its end before waitFor so that a full pipe cannot block the child.
		return process.waitFor() + " " + output.trim();
	}

	@BeforeEach
	void makeTheFirstUser() throws Exception {
		folder = Files.createTempDirectory("auth").toFile();
		registry = new File(folder, "registry.ser");
		// Role string rw-u parses to 1101: read, readWrite and userAdmin, without dbAdmin.
		assertEquals("0 addUser done: " + registry.getPath(), registry("addUser", "-user", "admin", "-password", "secret", "-db", "shop", "-roles", "rw-u"));
	}

	/** The lower-case hex MD5 of the text, as clients compute their digests. */
	private static String md5Hex(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/** A SCRAM conversation as clients hold it; the reply of its last step. */
	private static BSONObject scram(WireClient client, String db, String mechanism, String user, String password) throws Exception {
		// SHA-1 salts the MD5 hex of user:mongo:password, while SHA-256 salts the plain password;
		// the PBKDF2 key length matches the hash size, 160 or 256 bits.
		boolean sha1 = mechanism.equals("SCRAM-SHA-1");
		String algorithm = sha1 ? "SHA-1" : "SHA-256";
		String hmac = sha1 ? "HmacSHA1" : "HmacSHA256";
		String secret = sha1 ? md5Hex(user + ":mongo:" + password) : password;
		// The nanoTime suffix gives each conversation a fresh client nonce; the combined r value
		// sent back in the final message is taken from the server's reply.
		String first = "n=" + user + ",r=clientnonce" + System.nanoTime();
		// The header n,, precedes the client-first message in the payload but is left out of the
		// auth message signed below.
		BSONObject reply = client.msg(doc("saslStart", 1, "mechanism", mechanism, "payload", ("n,," + first).getBytes(StandardCharsets.UTF_8), "$db", db));
		// A reply without a payload means the server refused the start, and that error reply is
		// returned to the caller.
		if (!reply.containsField("payload"))
			return reply;
		String server = new String((byte[]) reply.get("payload"), StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<String, String>();
		// Splits the server-first message into one-letter keys r, s and i; substring(2) drops only
		// the key and its '=', so any base64 '=' padding in a value survives.
		for (String field : server.split(","))
			fields.put(field.substring(0, 1), field.substring(2));
		// Removing the dash turns SHA-1 into SHA1, so the factory name becomes PBKDF2WithHmacSHA1
		// or PBKDF2WithHmacSHA256.
		byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmac" + algorithm.replace("-", ""))
				.generateSecret(new PBEKeySpec(secret.toCharArray(), Base64.getDecoder().decode(fields.get("s")), Integer.parseInt(fields.get("i")), sha1 ? 160 : 256)).getEncoded();
		Mac mac = Mac.getInstance(hmac);
		mac.init(new SecretKeySpec(salted, hmac));
		// The client key is the HMAC of "Client Key" under the salted password; its hash then keys
		// the signature over the auth message.
		byte[] clientKey = mac.doFinal("Client Key".getBytes());
		String last = "c=biws,r=" + fields.get("r");
		mac.init(new SecretKeySpec(MessageDigest.getInstance(algorithm).digest(clientKey), hmac));
		// The auth message joins the client-first message without its header, the server-first
		// message and the final message without the proof, separated by commas.
		byte[] signature = mac.doFinal((first + "," + server + "," + last).getBytes(StandardCharsets.UTF_8));
		// XOR of the client key and the signature gives the proof, computed in clientKey's array;
		// both have the hash length.
		for (int i = 0; i < clientKey.length; i++)
			clientKey[i] ^= signature[i];
		String proof = last + ",p=" + Base64.getEncoder().encodeToString(clientKey);
		// conversationId stays fixed at 1; it is not read from the saslStart reply.
		reply = client.msg(doc("saslContinue", 1, "conversationId", 1, "payload", proof.getBytes(), "$db", db));
		// Only an ok equal to Integer 1 continues the conversation; any other reply, such as a
		// rejected proof, is returned as it is.
		if (!Integer.valueOf(1).equals(reply.get("ok")))
			return reply;
		// The third step sends an empty payload to finish the conversation; its reply carries done
		// true when the login succeeded.
		return client.msg(doc("saslContinue", 1, "conversationId", 1, "payload", new byte[0], "$db", db));
	}

	@Test
	void registryCommandLineRunsTheFeaturesAndRefusesOthers() throws Exception {
		assertEquals("0 V10.5.0004", registry("version"));
		assertEquals("0 addUser done: " + registry.getPath(), registry("addUser", "-user", "clerk", "-password", "pw", "-db", "shop", "-roles", "r---"));
		// The registry file is readable and writable by its owner only, checked through POSIX
		// permissions.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(registry.toPath())));
		assertEquals("1 A password is required.", registry("addUser", "-user", "nopw", "-db", "shop"));
		assertTrue(registry("addUser", "-user", "clerk", "-password", "pw", "-db", "shop").startsWith("1 The user clerk is already registered."));
		assertEquals("0 changeUser done: " + registry.getPath(), registry("changeUser", "-user", "clerk", "-password", "pw2", "-db", "shop"));
		assertEquals("0 dropUser done: " + registry.getPath(), registry("dropUser", "-user", "clerk", "-db", "shop"));
		assertEquals("0 configureInstance done: " + registry.getPath(), registry("configureInstance", "-access", "1", "-context", "0"));
		// Access type 7 lies outside the accepted values and fails with status 1; an unknown
		// subcommand fails the same way below.
		assertTrue(registry("configureInstance", "-access", "7").startsWith("1 The value 7 of AccessType is not valid."));
		assertEquals("0 configureSchema done: " + registry.getPath(), registry("configureSchema", "-db", "open", "-authenticate", "0"));
		assertTrue(registry("purge").startsWith("1 Unsupported command: purge."));
	}

	@Test
	void scramAuthenticatesAndRolesDecideAccess() throws Exception {
		// -Dfile.encoding goes to the child JVM, so the listener's default charset is ISO-8859-1
		// when the non-ASCII user logs in at the end.
		try (ListenerProcess listener = new ListenerProcess(folder, "-Dfile.encoding=ISO-8859-1", "-registrationFile", registry.getPath()); WireClient client = listener.client()) {
			// A saslContinue with no saslStart before it fails as an invalid proof.
			assertEquals("Invalid clientProof", client.msg(doc("saslContinue", 1, "conversationId", 1, "payload", "c=biws,r=x,p=eA==".getBytes(), "$db", "shop")).get("errmsg"));
			// saslSupportedMechs names the user as db.user; admin, made by the command line,
			// offers both mechanisms.
			assertEquals(List.of("SCRAM-SHA-1", "SCRAM-SHA-256"), client.msg(doc("isMaster", 1, "saslSupportedMechs", "shop.admin", "$db", "admin")).get("saslSupportedMechs"));
			// Before any login, an insert into shop is refused.
			assertEquals("not authorized", client.msg(doc("insert", "c", "documents", List.of(doc("_id", 1)), "$db", "shop")).get("errmsg"));
			assertEquals("Invalid clientProof", scram(client, "shop", "SCRAM-SHA-1", "admin", "wrong").get("errmsg"));
			assertEquals(true, scram(client, "shop", "SCRAM-SHA-1", "admin", "secret").get("done"));
			assertEquals(1, client.msg(doc("insert", "c", "documents", List.of(doc("_id", 1)), "$db", "shop")).get("n"));
			// A user created by command gets only the listed mechanisms, as the later
			// saslSupportedMechs check for reader shows.
			assertEquals(1, client.msg(doc("createUser", "reader", "pwd", "rpw", "roles", List.of("read"), "mechanisms", List.of("SCRAM-SHA-256"), "$db", "shop")).get("ok"));
			assertEquals(1, client.msg(doc("createUser", "j\u00fcrgen", "pwd", "jpw", "mechanisms", List.of("SCRAM-SHA-256"), "$db", "shop")).get("ok"));
			assertEquals(1, client.msg(doc("logout", 1, "$db", "shop")).get("ok"));
			// After logout the session has lost admin's rights; the refused find reports
			// "unauthorized", while a refused insert reports "not authorized".
			assertEquals("unauthorized", client.msg(doc("find", "c", "$db", "shop")).get("errmsg"));

			assertEquals(List.of("SCRAM-SHA-256"), client.msg(doc("isMaster", 1, "saslSupportedMechs", "shop.reader", "$db", "admin")).get("saslSupportedMechs"));
			// The SHA-1 attempt fails for reader, who was created with SHA-256 only.
			assertEquals("Invalid user's authentication mechanism", scram(client, "shop", "SCRAM-SHA-1", "reader", "rpw").get("errmsg"));
			assertEquals(true, scram(client, "shop", "SCRAM-SHA-256", "reader", "rpw").get("done"));
			// reader's read role lets find return the document admin inserted, but it does not
			// allow inserting, creating users or creating collections.
			assertEquals(List.of(doc("_id", 1)), ((BSONObject) client.msg(doc("find", "c", "filter", doc(), "$db", "shop")).get("cursor")).get("firstBatch"));
			assertEquals("not authorized", client.msg(doc("insert", "c", "documents", List.of(doc("_id", 2)), "$db", "shop")).get("errmsg"));
			assertEquals("unauthorized", client.msg(doc("createUser", "x", "pwd", "x", "$db", "shop")).get("errmsg"));
			assertEquals("unauthorized", client.msg(doc("create", "d", "$db", "shop")).get("errmsg"));
			assertEquals(true, scram(client, "shop", "SCRAM-SHA-256", "j\u00fcrgen", "jpw").get("done"), "a name beyond ASCII, the listener's charset not UTF-8");
		}
	}

	@Test
	void usersAreManagedByCommandsAndLegacyWritesAndSurviveARestart() throws Exception {
		// Database open is set to need no authentication, which the second listener checks after
		// the restart.
		assertEquals("0 configureSchema done: " + registry.getPath(), registry("configureSchema", "-db", "open", "-authenticate", "0"));
		try (ListenerProcess listener = new ListenerProcess(folder, "-registrationFile", registry.getPath()); WireClient client = listener.client()) {
			// Logs in as admin, whose userAdmin role allows the user commands that follow.
			scram(client, "shop", "SCRAM-SHA-256", "admin", "secret");
			assertEquals(1, client.msg(doc("createUser", "ann", "pwd", "a", "roles", List.of("read"), "customData", doc("team", 7), "$db", "shop")).get("ok"));
			// A second createUser with the same name and database fails, and the message names the
			// user as user@db.
			assertEquals("User 'ann@shop' already exists", client.msg(doc("createUser", "ann", "pwd", "a", "$db", "shop")).get("errmsg"));
			assertEquals(1, client.msg(doc("grantRolesToUser", "ann", "roles", List.of("dbAdmin"), "$db", "shop")).get("ok"));
			assertEquals(1, client.msg(doc("updateUser", "ann", "pwd", "a2", "$db", "shop")).get("ok"));
			// showCredentials adds the stored credentials; SCRAM-SHA-1 is among them although
			// createUser listed no mechanisms for ann.
			BSONObject ann = (BSONObject) ((List<?>) client.msg(doc("usersInfo", "ann", "showCredentials", true, "$db", "shop")).get("users")).get(0);
			// Granted roles follow the existing ones, each as a role and db pair.
			assertEquals(List.of(doc("role", "read", "db", "shop"), doc("role", "dbAdmin", "db", "shop")), ann.get("roles"));
			assertEquals(doc("team", 7), ann.get("customData"));
			assertTrue(((BSONObject) ann.get("credentials")).containsField("SCRAM-SHA-1"));
			// system.users holds two users at this point, admin and ann.
			assertEquals(2, ((List<?>) ((BSONObject) client.msg(doc("find", "system.users", "$db", "shop")).get("cursor")).get("firstBatch")).size());
			// No custom roles exist, so system.roles returns an empty batch.
			assertEquals(List.of(), ((BSONObject) client.msg(doc("find", "system.roles", "$db", "shop")).get("cursor")).get("firstBatch"));

			client.insert("shop.system.users", 0, doc("user", "bob", "pwd", "b", "roles", List.of("readWrite")));
			// A query on system.users returns a status document: a duplicate username error for
			// the existing bob and ok 1 for an unknown user. Neither query adds a user, as the
			// count of three after the restart shows.
			assertEquals("duplicate username", client.query("shop.system.users", 0, 0, doc("user", "bob"), null).documents.get(0).get("errmsg"));
			assertEquals(1, client.query("shop.system.users", 0, 0, doc("user", "carl"), null).documents.get(0).get("ok"));
			// The legacy update with $set changes bob's password, which the login after the
			// restart confirms.
			client.update("shop.system.users", 0, doc("user", "bob"), doc("$set", doc("pwd", "b2")));
			client.insert("shop.system.users", 0, doc("user", "dan", "pwd", "d"));
			// dan is inserted and then deleted, so he is not among the three users counted after
			// the restart.
			client.delete("shop.system.users", 0, doc("user", "dan"));
			// Revoking read leaves ann with dbAdmin only, which is checked after the restart.
			assertEquals(1, client.msg(doc("revokeRolesFromUser", "ann", "roles", List.of("read"), "$db", "shop")).get("ok"));
			assertEquals(1, client.msg(doc("insert", "c", "documents", List.of(doc("_id", 1)), "$db", "open")).get("n"));
		}
		// A second listener on the same registry file sees every change, so the changes were
		// written to the file.
		try (ListenerProcess listener = new ListenerProcess(folder, "-registrationFile", registry.getPath()); WireClient client = listener.client()) {
			assertEquals(1.0, client.msg(doc("find", "c", "$db", "open")).get("ok"), "open needs no authentication");
			assertEquals(true, scram(client, "shop", "SCRAM-SHA-1", "bob", "b2").get("done"));
			scram(client, "shop", "SCRAM-SHA-1", "admin", "secret");
			// A full replacement document without $set also changes the password.
			client.update("shop.system.users", 0, doc("user", "bob"), doc("user", "bob", "pwd", "b3"));
			assertEquals(true, scram(client, "shop", "SCRAM-SHA-1", "bob", "b3").get("done"), "a replacement without $set");
			scram(client, "shop", "SCRAM-SHA-1", "admin", "secret");
			List<?> users = (List<?>) client.msg(doc("usersInfo", 1, "$db", "shop")).get("users");
			// The three users are admin, ann and bob; ann is the second.
			assertEquals(3, users.size());
			assertEquals(List.of(doc("role", "dbAdmin", "db", "shop")), ((BSONObject) users.get(1)).get("roles"));
			assertEquals(1, client.msg(doc("dropUser", "bob", "$db", "shop")).get("ok"));
			assertEquals("User 'bob@shop' not found", client.msg(doc("dropUser", "bob", "$db", "shop")).get("errmsg"));
			// dropAllUsersFromDatabase reports the two remaining users, admin and ann, as a long.
			assertEquals(2L, client.msg(doc("dropAllUsersFromDatabase", 1, "$db", "shop")).get("n"));
		}
	}

	@Test
	void aMigratedCredentialCacheUserAuthenticatesWithANonce() throws Exception {
		// The registry file becomes a serialized CredentialCache that maps user old to the MD5 hex
		// of old:mongo:pw as UTF-8 bytes; the listener starts from that cache.
		CredentialCache cache = new CredentialCache();
		cache.getCache().put("old", md5Hex("old:mongo:pw").getBytes(StandardCharsets.UTF_8));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(registry))) {
			out.writeObject(cache);
		}
		try (ListenerProcess listener = new ListenerProcess(folder, "-registrationFile", registry.getPath()); WireClient client = listener.client()) {
			String nonce = (String) client.command("shop", doc("getnonce", 1)).get("nonce");
			// The key is the MD5 hex of the nonce, the user name and the stored digest,
			// concatenated in that order.
			String key = md5Hex(nonce + "old" + md5Hex("old:mongo:pw"));
			// A key with an extra leading character fails with code 18; the correct key then gives
			// an int ok of 1.
			assertEquals(18, client.command("shop", doc("authenticate", 1.0, "user", "old", "nonce", nonce, "key", "0" + key)).get("code"));
			assertEquals(1, client.command("shop", doc("authenticate", 1, "user", "old", "nonce", nonce, "key", key)).get("ok"));
			client.insert("shop.c", 0, doc("_id", 1));
			// The count command over OP_QUERY returns n as a double.
			assertEquals(1.0, client.command("shop", doc("count", "c")).get("n"));
		}
	}
}
