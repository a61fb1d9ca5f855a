package com.ibm.nosql.driver;

import com.ibm.nosql.socket.Listener;
import com.ibm.nosql.utils.RequestContext;

import java.nio.charset.StandardCharsets;

/**
 * Reads the fields of the legacy write requests: little-endian integers, the full collection
 * name and the BSON documents, handed to the plugin with the eye-catcher byte in MODE 1.
 */
class WireFields {

  private static final byte EYECATCHER = 3;

  static int readInt(byte[] payload, int index) {
    return ((payload[index + 3] & 0XFF) << 24) | ((payload[index + 2] & 0XFF) << 16) | ((payload[index + 1] & 0XFF) << 8) | ((payload[index] & 0XFF));
  }

  /**
   * Sets the zero-terminated full collection name that follows the first field as the
   * context's full name; returns the index after it.
   */
  static int readFullName(RequestContext context, byte[] payload) {
    int end = 4;
    while (payload[end] != 0)
      end++;
    context.setFullName(new String(payload, 4, end - 4, StandardCharsets.UTF_8));
    return end + 1;
  }

  /** The document that starts at index, as the plugin decodes it. */
  static byte[] readDocument(byte[] payload, int index) {
    int size = readInt(payload, index);
    int j = Listener.MODE == 1 ? 1 : 0;
    byte[] document = new byte[size + j];
    document[0] = EYECATCHER;
    System.arraycopy(payload, index, document, j, size);
    return document;
  }
}
