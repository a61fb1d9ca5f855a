// Stand-in for the JSON document API's message texts: a plain text for each key that the
// listener uses. A text that is not a key is returned as it is.
package com.ibm.nosql.json.resources;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class Messages {

	private static final Map<String, String> texts = new HashMap<String, String>();

	static {
		String[][] entries = {
			{ "MRI_PRODUCTNAME_PRODUCTVERSION_BUILD", "{0} {1} (build {2})" },
			{ "TXT_0101", "The option {0} is not recognized." },
			{ "TXT_0107", "The value {1} of {0} is not valid." },
			{ "TXT_0154", "A user name is required." },
			{ "TXT_0201", "The properties file {0} could not be read." },
			{ "TXT_0374", "A registration file name is required." },
			{ "TXT_1010", "A database name is required." },
			{ "TXT_2011", "The user {0} is already registered." },
			{ "TXT_2022", "The roles {0} are not valid: give four positions of r, w, d, u, 1, 0 or -." },
			{ "TXT_2031", "The context user of {0} is not valid." },
			{ "TXT_2040", "Only one user can be authenticated on this connection." },
			{ "TXT_2041", "The authentication request is not valid." },
			{ "TXT_2042", "The logout request is not valid." },
			{ "TXT_2043", "The cursor {0,number,#} was not found." },
			{ "TXT_2091", "The registration file could not be read: {0}" },
			{ "TXT_2092", "The registration file could not be opened for writing: {0}" },
			{ "TXT_2093", "The registration file {0} could not be written. {1}" },
			{ "TXT_2094", "The registration file is not loaded." },
			{ "TXT_2095", "The access rights of the registration file {0} could not be changed." },
			{ "USE_DATAVERSION_VERSION", "Displays the product name and version." },
			{ "USE_DISP_USAGE", "Displays this usage information." },
			{ "USE_OPT_ARE", "The options are:" },
			{ "USE_OR", "or" },
			{ "USE_REG_CRED_DROP_USER_NOT_FOUND", "The user {0} was not found." },
			{ "USE_USAGE2", "Usage:" },
		};
		for (String[] entry : entries)
			texts.put(entry[0], entry[1]);
	}

	public static String getText(String key) {
		return getText(key, new Object[0]);
	}

	public static String getText(String key, Object[] args) {
		String text = texts.get(key);
		return text == null ? key : MessageFormat.format(text, args);
	}
}
