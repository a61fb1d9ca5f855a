/*
 * Derives and checks SCRAM credentials with SHA-1 or SHA-256. getScramCredentials turns a password
 * into a fresh salt, an iteration count, a stored key and a server key. verifyClientProof later
 * combines the stored and server keys with the exchange's auth message to check the client's proof
 * and produce the server signature. H, HMAC and HI take their algorithm from the static names, so
 * they give correct results only inside one of these synchronized calls.
 */
package com.ibm.nosql.wireListener.auth;

import com.ibm.nosql.db2wire.server.DB2Security;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.util.Base64;
import com.ibm.nosql.utils.RequestContext;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.sasl.SaslException;

public class Scram {

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * These names are set by a public entry point, under the class lock, before H, HMAC or HI run.
	 */
	private static String hAlgorithm = null;
	private static String hmacAlgorithm = null;

	/**
	 * Big-endian block index 1, appended to the salt to form the first HI round.
	 */
	private static final byte[] INT_1 = new byte[] { 0, 0, 0, 1 };

	public static String getNextSalt(int len) {

		// Fills len random bytes from the shared SecureRandom and returns them as Base64 text,
		// which callers decode again before hashing.
		byte[] salt = new byte[len];
		RANDOM.nextBytes(salt);
		return getBase64String(salt);
	}

	public static synchronized DBObject getScramCredentials(
			int mechanism,
			String password) {
		DBObject credentials = new BasicDBObject();
		int iterationCount = 10000;
		int saltLength = 16;
		// Any mechanism other than AUTH_MECH_SHA_1 selects SHA-256, which also raises the
		// iteration count to 15000 and the salt to 28 bytes.
		if(mechanism == DB2Security.AUTH_MECH_SHA_1) {
			hAlgorithm="SHA-1";
			hmacAlgorithm = "HmacSHA1";
		}
		else {
			hAlgorithm="SHA-256";
			hmacAlgorithm="HmacSHA256";
			iterationCount = 15000;
			saltLength = 28;
		}

		credentials.put("iterationCount", iterationCount);
		String salt = getNextSalt(saltLength);
		credentials.put("salt", salt);

		try {

			// The salt is decoded from the Base64 value just stored, so the hashed bytes match the
			// salt in credentials.
			byte[] saltedPassword = HI(
					getUTF8Bytes(password),
					getBase64Bytes(salt),
					iterationCount);
			byte[] clientKey = HMAC(saltedPassword, "Client Key");
			// storedKey is the hash of the client key and serverKey a separate HMAC; the client
			// key itself is not kept.
			byte[] storedKey = H(clientKey);
			byte[] serverKey = HMAC(saltedPassword, "Server Key");

			credentials.put("storedKey", Base64.encode(storedKey));
			credentials.put("serverKey", Base64.encode(serverKey));
		} catch (SaslException e) {
			// On failure the credentials still hold iterationCount and salt but no keys.
			e.printStackTrace();
		}

		return credentials;
	}

	private static byte[] H(byte[] clientKey) throws SaslException {

		try {

			MessageDigest digest = MessageDigest.getInstance(hAlgorithm);
			return digest.digest(clientKey);
		} catch (NoSuchAlgorithmException e) {
			throw new SaslException("Algorithm for " + hmacAlgorithm + " could not be found.", e);
		}
	}

	private static byte[] HMAC(byte[] saltedPassword, String key)
			throws SaslException {

		try {

			// 1. Init the Mac with the algorithm and given key
			Mac mac = Mac.getInstance(hmacAlgorithm);
			mac.init(new SecretKeySpec(saltedPassword, hmacAlgorithm));
			// 2. Get the result
			return mac.doFinal(getUTF8Bytes(key));

		} catch (NoSuchAlgorithmException e) {
			throw new SaslException("Algorithm for " + hmacAlgorithm + " could not be found.", e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new SaslException("Could not initialize mac.", e);
		}
	}

	private static byte[] HI(byte[] password, byte[] salt, int iterations)
			throws SaslException {

		try {

			SecretKeySpec key = new SecretKeySpec(password, hmacAlgorithm);
			Mac mac = Mac.getInstance(hmacAlgorithm);
			mac.init(key);

			mac.update(salt);
			mac.update(INT_1);
			// result now holds the first round; each loop pass HMACs the previous round and XORs
			// it into result, so an iteration count of 1 returns that first round alone.
			byte[] result = mac.doFinal();

			byte[] previous = null;

			for (int i = 1; i < iterations; i++) {

				// The first pass must feed result before any XOR has changed it; later passes use
				// previous because result has been changed in place.
				mac.update(previous != null ? previous : result);
				previous = mac.doFinal();

				XOR(result, previous);
			}

			return result;

		} catch (NoSuchAlgorithmException e) {
			throw new SaslException("Algorithm for " + hmacAlgorithm + " could not be found.", e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new SaslException("Invalid key for " + hmacAlgorithm, e);
		}
	}

	/**
	 * Changes a in place and returns it; b must be at least as long as a, which verifyClientProof
	 * checks first.
	 */
	private static byte[] XOR(byte[] a, byte[] b) {

		for (int i = 0; i < a.length; i++)
			a[i] ^= b[i];

		return a;
	}

	/**
	 * 
	 * return serverSignature as base64 string if client proof success.
	 * return null on failure.
	 */

	public static synchronized String verifyClientProof(RequestContext context, String clientProof) {

		byte[] serverSignature = null;
		UserAuthentication userauth = context.getUserAuthentication();
		String authMessage = userauth.getAuthMessage();
		String storedKey = userauth.getStoredKey();
		String serverKey = userauth.getServerKey();
		int mechanism = userauth.getMechanism();

		if (authMessage == null) // authentication steps out of order.
			return null;

		if (mechanism == DB2Security.AUTH_MECH_SHA_1) {
			hAlgorithm="SHA-1";
			hmacAlgorithm = "HmacSHA1";
		}
		else {
			hAlgorithm="SHA-256";
			hmacAlgorithm="HmacSHA256";
		}
		
		try {

			byte[] clientSignature = HMAC(getBase64Bytes(storedKey), authMessage);
			if (clientProof == null)
				throw new SaslException("Invalid client proof.");
			byte[] proofBytes = getBase64Bytes(clientProof);
			// A proof of a different length is refused here before XOR, which indexes proofBytes
			// by the signature's length.
			if (proofBytes == null || proofBytes.length != clientSignature.length)
				throw new SaslException("Invalid client proof.");
			// XOR overwrites clientSignature, recovering the client key whose hash must equal
			// storedKey.
			byte[] authKey = XOR(clientSignature, proofBytes);
			byte[] hashedAuthKey = H(authKey);
			// Computed before the comparison, but returned only when the proof matches.
			serverSignature = HMAC(getBase64Bytes(serverKey), authMessage);

			if (MessageDigest.isEqual(hashedAuthKey, getBase64Bytes(storedKey))) {
				userauth.setAuthenticated(true);
				// Clearing the keys and auth message means a repeated proof for this entry returns
				// null at the authMessage check.
				userauth.removeAuthKeys();
				context.setUserAuthentication(context.getDBName(), userauth);
			} else
				throw new SaslException("Invalid client proof.");

		} catch (SaslException e) {

			// Any failure, including a mismatched proof, returns null without setting the
			// authenticated flag.
			e.printStackTrace();
			return null;
		}

		return getBase64String(serverSignature);
	}

	private static byte[] getBase64Bytes(String str) {

		return Base64.decode(str.toCharArray(), str.length());
	}

	public static byte[] getUTF8Bytes(String str) throws SaslException {

		try {

			return str.getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {

			throw new SaslException("UTF-8 is not a supported encoding.", e);
		}
	}

	private static String getBase64String(byte[] bytes) {

		return Base64.encode(bytes);
	}

	public static String getUTF8String(byte[] bytes) throws SaslException {

		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			throw new SaslException("UTF-8 is not a supported encoding.", e);
		}
	}
}
