package com.synovia.apptracker;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Data about app, session, device etc is encrypted with AES encryption keys.
 */
class SynoviaEncryptionAes extends SynoviaEncryptionRsa {

    /**
     * Logger.
     */
    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    // This is the AES (RSA encrypted) key used to encrypt the other data at the session level
    private byte[] rsaEncryptedSessionKey = null;
    // Base 64 encoded AES (public key encrypted) key to send in the payload
    private String base64SessionKey = null;
    // Base 64 encoded public key encrypted session timestamp to send in the payload
    private String base64TimeStamp = null;

    /**
     * session key.
     */
    private final SecretKeySpec sessionKey;

    /**
     * Session timestamp format.
     */
    private static final SimpleDateFormat TIME_AND_DATE_STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

    /**
     * Cipher used for data encryption.
     */
    private final Cipher aes;

    /**
     * RSA output is as long as the modulus, e.g. 256 bytes for a 2048-bit key. The field
     * initializer runs after the super constructor, so publicKeySizeBits is already set here.
     */
    private final int encryptedKeySizeBytes = publicKeySizeBits / 8;

    /**
     * SynoviaEncryptionAes Constructor.
     * @param modulus The modulus.
     * @param publicExponent The public exponant.
     * @param aesKeySize The size of the session key.
     */
    public SynoviaEncryptionAes(final BigInteger modulus, final BigInteger publicExponent, final int aesKeySize) {
        super(modulus, publicExponent);

        try {
            final KeyGenerator kg = KeyGenerator.getInstance("AES");
            // Key size in bits, e.g. 128 or 256. An unsupported size surfaces as
            // IllegalArgumentException.
            kg.init(aesKeySize);
            sessionKey = new SecretKeySpec(kg.generateKey().getEncoded(), "AES");
            log.d("Generated %d bit session key", aesKeySize);
            aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        } catch (final GeneralSecurityException e) {
            log.e(e, "Cannot initialize encryptor");
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public byte[] getSessionKey() {
        if (rsaEncryptedSessionKey == null) {
            // Encrypted once and cached. PKCS1 padding is randomized, so each call would give
            // different bytes. Caching keeps one value for the whole session.
            rsaEncryptedSessionKey = super.encrypt(sessionKey.getEncoded());
        }
        return rsaEncryptedSessionKey;
    }

    @Override
    public String getSessionKeyAsBase64() {
        if (base64SessionKey == null) {
            base64SessionKey = getBase64(getSessionKey());
        }
        return base64SessionKey;
    }

    @Override
    public String getSessionTimeStampAsBase64() {
        if (base64TimeStamp == null) {
            // SimpleDateFormat is not thread-safe, and this instance is shared by every object of
            // this class.
            synchronized (TIME_AND_DATE_STAMP) {
                base64TimeStamp = TIME_AND_DATE_STAMP.format(new Date(System.currentTimeMillis()));
            }
            // Replaces the formatted text with its RSA-encrypted, base64 form. The timestamp is
            // fixed at the first call.
            base64TimeStamp = getBase64(super.encrypt(base64TimeStamp.getBytes()));
        }
        return base64TimeStamp;
    }

    @Override
    public byte[] encrypt(final byte[] data) {
        try {
            // ECB with PKCS5 padding rounds the output up to the next 16 bytes, e.g. 20 bytes give
            // 32 and 32 give 48.
            aes.init(Cipher.ENCRYPT_MODE, sessionKey);
            return aes.doFinal(data);
        } catch (GeneralSecurityException e) {
            log.e("Cannot ecrypt data", e);
            throw new RuntimeException(e);
        }
    }

}
