/*
 * Checks the registry's four-position role strings, whose positions stand for read, readWrite,
 * dbAdmin and userAdmin in that order. It tests which privileges 0 to 6 UserAuthentication grants
 * for a role string, and how makeRoles parses letters, digits and dashes. It also tests how
 * ManageRegistry merges role strings and maps MongoDB role names to role strings and back.
 */
package com.ibm.nosql.wireListener.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.nosql.json.api.DBException;
import org.junit.jupiter.api.Test;

import java.util.List;

class UserAuthenticationTest {

	/** The privileges 0 to 6 that a role string grants, as a string of 1 and 0. */
	private static String privileges(String roles) {
		// Each call builds a user who is authenticated on db, so only the roles decide each
		// privilege bit.
		UserAuthentication user = new UserAuthentication("u", "db", true, "u", roles, null);
		StringBuilder granted = new StringBuilder();
		// Privileges are numbered 0 to 6; hasAccess rejects 7 and -1.
		for (int priv = 0; priv < 7; priv++)
			granted.append(user.isAuthenticated("db", priv) ? '1' : '0');
		return granted.toString();
	}

	@Test
	void eachRoleGrantsItsPrivileges() {
		assertEquals("1100000", privileges("1000"), "read");
		// Privilege 0 comes with every role. read adds 1, readWrite adds 2, 4 and 5, dbAdmin adds
		// 4 to 6, and userAdmin adds 3; rw00 is the union of read and readWrite.
		assertEquals("1010110", privileges("0100"), "readWrite without read");
		assertEquals("1000111", privileges("0010"), "dbAdmin");
		assertEquals("1001000", privileges("0001"), "userAdmin");
		assertEquals("1110110", privileges("rw00"));
		assertEquals("1110111", privileges(null), "no roles: all but user admin");
	}

	@Test
	void accessNeedsTheSameDatabaseAuthenticationAndARangedPrivilege() {
		UserAuthentication user = new UserAuthentication("u", "db", true, "u", "1111", null);
		// Authentication on db gives no access on another database.
		assertFalse(user.isAuthenticated("other", 1));
		assertFalse(user.hasAccess(7));
		assertFalse(user.hasAccess(-1));
		user.setAuthenticated(false);
		assertFalse(user.isAuthenticated("db", 1));
	}

	@Test
	void makeRolesTakesLettersOnesZerosAndDashes() {
		// A letter r, w, d or u in its own position, or a 1, means granted; 0 and - mean not
		// granted; any other character throws DBException.
		assertEquals("1010", UserAuthentication.makeRoles("r-d0"));
		assertEquals("0101", UserAuthentication.makeRoles("0w-u"));
		assertEquals("0000", UserAuthentication.makeRoles(null));
		assertThrows(DBException.class, () -> UserAuthentication.makeRoles("rxdu"));
	}

	@Test
	void mergeRolesAddsOrRemovesPositions() {
		// Removing clears the given positions and adding sets them; a null current value counts as
		// 0000, and a null change leaves the value as it was.
		assertEquals("1011", ManageRegistry.mergeRoles("1111", "0100", false));
		assertEquals("1101", ManageRegistry.mergeRoles("1001", "0100", true));
		assertEquals("0100", ManageRegistry.mergeRoles(null, "0100", true));
		assertEquals("0000", ManageRegistry.mergeRoles(null, "0100", false));
		assertEquals("1001", ManageRegistry.mergeRoles("1001", null, true));
	}

	@Test
	void mongoRolesConvertToRoleStringsAndBack() {
		// Unknown names and nulls are skipped; dbOwner sets all four positions and clusterAdmin
		// sets dbAdmin. AnyDatabase names count only in convertMongoRolesAny, which ignores the
		// plain names.
		assertEquals("1101", ManageRegistry.convertMongoRoles(new String[] { "readWrite", "userAdmin", "bogus" }));
		assertEquals("1111", ManageRegistry.convertMongoRoles(new String[] { "dbOwner" }));
		assertEquals("0010", ManageRegistry.convertMongoRoles(new String[] { "clusterAdmin", null }));
		assertEquals("0000", ManageRegistry.convertMongoRoles(new String[] { "readAnyDatabase" }));
		assertEquals("1100", ManageRegistry.convertMongoRolesAny(new String[] { "readWriteAnyDatabase" }));
		assertEquals("0011", ManageRegistry.convertMongoRolesAny(new String[] { "dbAdminAnyDatabase", "userAdminAnyDatabase", "read" }));
		// getMongoRoles maps back, one name per set position, and gives an empty list for null.
		assertEquals(List.of("read", "readWrite", "userAdmin"), ManageRegistry.getMongoRoles("1101"));
		assertTrue(ManageRegistry.getMongoRoles(null).isEmpty());
	}
}
