package com.synovia.apptracker;

import com.synovia.android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Provides session-level encryption functions.
 */
abstract class SynoviaEncryption {

  private static final SynoviaLogger log = SynoviaLogger.getLogger();

  /**
   * Encrypts the submitted data.
   * @param data The data to encrypt.
   * @return The encrypted data.
   */
  public abstract byte[] encrypt(byte[] data);

  /**
   * Returns the session key.
   * @return the session key.
   */
  public byte[] getSessionKey() {
    // No session key at this level. Subclasses return theirs.
    return null;
  }

  /**
   * Returns the session key, base64 encoded.
   * @return The base64 encoded session key.
   */
  public String getSessionKeyAsBase64() {
    return "";
  }

  /**
   * Protected constructor to prevent instantiation.
   */
  protected SynoviaEncryption() {
    // to prevent instantiation
  }

  /**
   * Returns the session timestamp as a base64 encoded string.
   * @return A base64 encoded timestamp.
   */
  public String getSessionTimeStampAsBase64() {
    return "";
  }

  /**
   * Encrypts the passed string and returns the result as base64 encoded.
   * @param data The data to encrypt.
   * @return The encrypted data base64 encoded.
   */
  public String getEncrypted(final String data) {
    try {
      // Encodes the text as UTF-8, encrypts it, then base64-encodes the result with getBase64.
      return getBase64(encrypt (data.getBytes ("UTF-8")));
    } catch (final UnsupportedEncodingException e) {
      log.e("Broken VM: no UTF-8");
      // Every Java platform must support UTF-8, so this is not expected to run.
      throw new RuntimeException(e);
    }
  }

  /**
   * Encodes the data to a URL-safe base64 string.
   * @param data The data to base64 encode.
   * @return The base64 encoded data.
   */
  protected String getBase64(final byte[] data) {
    // Per the flag names: one line with no wrapping, using the URL-safe alphabet.
    return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
  }

}
