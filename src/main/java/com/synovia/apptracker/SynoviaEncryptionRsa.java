/*
 * Wraps an RSA public key built from a modulus and exponent and encrypts byte arrays with PKCS#1
 * v1.5 padding. The key's bit length is exposed to subclasses through publicKeySizeBits. Failures
 * while building the key become IllegalArgumentException, and failures while encrypting become
 * RuntimeException.
 */
package com.synovia.apptracker;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts data with an RSA public key.
 */
class SynoviaEncryptionRsa extends SynoviaEncryption {

    /**
     * Logger.
     */
    private static final SynoviaLogger log = SynoviaLogger.getLogger();

    private final PublicKey pk;
    private final Cipher rsa;
    protected final int publicKeySizeBits;

    /**
     * SynoviaEncryptionRsa Constructor.
     * @param modulus The RSA modulus.
     * @param exponent The RSA public exponant.
     */
    public SynoviaEncryptionRsa(final BigInteger modulus, final BigInteger exponent) {

        try {
            // A 2048-bit modulus gives 2048 here, and with PKCS#1 padding one block can then hold
            // at most 256 - 11 = 245 plaintext bytes.
            publicKeySizeBits = modulus.bitLength();
            pk = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (final GeneralSecurityException e) {
            log.e(e, "Cannot initialize encryptor");
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public byte[] encrypt(final byte[] data) {

        try {
            // The cipher is initialised again on every call, so each encryption starts fresh with
            // the same public key.
            rsa.init(Cipher.ENCRYPT_MODE, pk);
            return rsa.doFinal(data);
        } catch (final GeneralSecurityException e) {
            log.e("Cannot ecrypt data");
            throw new RuntimeException(e);
        }
    }

}
