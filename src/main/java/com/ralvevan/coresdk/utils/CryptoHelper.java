/*
 * Builds an AES key from a password and a salt and encrypts or decrypts UTF-8 strings with it,
 * using the IV given once to create. Each call makes its own Cipher, so an instance holds only key
 * and IV; the same password, salt and IV always give the same key and, for equal input, the same
 * output.
 */
package com.ralvevan.coresdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a key derived from two strings (SHA-256 of both) and a fixed IV. Encrypted values
 * are Base64 text, so they can be kept in preferences.
 */
public class CryptoHelper {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private CryptoHelper(SecretKeySpec key, IvParameterSpec iv) {
        this.key = key;
        this.iv = iv;
    }

    /**
     * The IV must be 16 bytes, the AES block size, or cipher init throws.
     */
    public static CryptoHelper create(String password, String salt, byte[] iv) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(password.getBytes(StandardCharsets.UTF_8));
        // digest(salt) adds the salt and finishes, so the key is SHA-256 over the password bytes
        // followed by the salt bytes: 32 bytes, an AES-256 key.
        byte[] keyBytes = digest.digest(salt.getBytes(StandardCharsets.UTF_8));
        return new CryptoHelper(new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
    }

    public String encrypt(String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
