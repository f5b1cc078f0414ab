/*
 * Replacement for the framework's AES-256 implementation: AES-256 in GCM mode with javax.crypto,
 * the key being the SHA-256 hash of the key name, a random IV before the cipher text, as Base64
 * text. GCM checks its tag, so text decrypted under another key name always fails.
 */
package com.zoho.framework.utils.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public String encrypt(String plainText, String keyName) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, keyName, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
    }

    public String decrypt(String cipherText, String keyName) throws Exception {
        byte[] data = Base64.getDecoder().decode(cipherText);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, keyName, Arrays.copyOf(data, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String keyName, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyName.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
