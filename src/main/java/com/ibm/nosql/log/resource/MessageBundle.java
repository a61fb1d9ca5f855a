package com.ibm.nosql.log.resource;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * The listener's trace and log messages.
 */
public class MessageBundle extends ListResourceBundle {

	private static final Object[][] contents = {
		{ "NOSQL_GENERIC_EXCEPTION", "NOSQL0001E: An exception occurred: {0}" },
		{ "NOSQL_ERRMSG_INCORRECT_COLLECTION_NAME", "NOSQL0002E: The collection name system.{0} is not supported." },
		{ "NOSQL_WARNMSG_BAD_UTF8_ENCODING", "NOSQL0003W: A name is not valid UTF-8, the default encoding is used: {0}" },
		{ "NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "NOSQL0004W: The reserved field of a {0} request is not zero." },
		{ "NOSQL_WARNMSG_NOT_UNINIT_READY", "NOSQL0005W: The trace was not initialized, so it cannot be uninitialized." },
		{ "NOSQL_AUDITMSG_RAS_MULTIPLE_INIT", "NOSQL0006I: The trace is already initialized." },
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}

	public static String getMessage(String key, Object[] args) {
		return MessageFormat.format(ResourceBundle.getBundle(MessageBundle.class.getName()).getString(key), args);
	}
}
