/*
 * Replacement for the framework's crypto utility: encrypts and decrypts through the instance that
 * is set, under a named key; the one-argument calls use the default key name.
 */
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

    private static final String DEFAULT_KEY_NAME = "DEFAULT_ENCRYPT_DECRYPT";
    private static EnDecryptAES256Impl enDecrypt;

    public static void setEnDecryptInstance(EnDecryptAES256Impl instance) {
        enDecrypt = instance;
    }

    public static String encrypt(String plainText) throws Exception {
        return enDecrypt.encrypt(plainText, DEFAULT_KEY_NAME);
    }

    public static String decrypt(String cipherText) throws Exception {
        return decrypt(cipherText, DEFAULT_KEY_NAME);
    }

    public static String decrypt(String cipherText, String keyName) throws Exception {
        return enDecrypt.decrypt(cipherText, keyName);
    }
}
