/*
 * Wraps javax.crypto AES in two ways. Builder holds one key, a transformation, an optional key
 * digest and an optional IV, and enciphers or deciphers byte arrays or ASCII text. The static
 * encrypt/decrypt pair uses Builder with WEB_KEY and CBC, and packs a fresh random IV in front of
 * the ciphertext inside one Base64 string. Builder keeps no Cipher between calls, so each call
 * builds and initialises a new one from the current settings.
 */
package com.norrarix.tire.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the BLE pairing handshake (Builder) and for the web payloads (encrypt / decrypt).
 * Failures are thrown as IllegalStateException.
 */
public class SecureCipher {

    /**
     * The project's own pairing key, the one the device stand-ins hold too.
     */
    public static final byte[] DEFAULT_KEY = "norrarix.tire.k1".getBytes(StandardCharsets.US_ASCII);

    // Web payload key, shared with the server stand-in.
    private static final byte[] WEB_KEY = "norrarix.tire.w1".getBytes(StandardCharsets.US_ASCII);
    private static final String WEB_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Settings are read only when a cipher runs, so the setters may be called in any order and one
     * Builder may be reused; each setter returns this for chaining.
     */
    public static class Builder {
        private final byte[] key;
        /**
         * With NoPadding, the input to encryptBytes and decryptBytes must be a whole number of
         * 16-byte AES blocks; otherwise doFinal throws, and run rethrows that as
         * IllegalStateException.
         */
        private String transformation = "AES/ECB/NoPadding";
        private String algorithm;
        private byte[] iv;

        /**
         * @param key DEFAULT_KEY or the session key.
         */
        public Builder(byte[] key) {
            this.key = key;
        }

        public Builder setTransformation(String transformation) {
            this.transformation = transformation;
            return this;
        }

        /**
         * Digest (e.g. "sha256") of the key that forms the AES key; without one the key is used as is.
         */
        public Builder setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        /**
         * Null for modes without an IV, such as ECB.
         */
        public Builder setIv(byte[] iv) {
            this.iv = iv;
            return this;
        }

        public byte[] encryptBytes(byte[] data) {
            return run(Cipher.ENCRYPT_MODE, data);
        }

        public byte[] decryptBytes(byte[] data) {
            return run(Cipher.DECRYPT_MODE, data);
        }

        /**
         * Base64 (NO_WRAP) of the enciphered ASCII text.
         */
        public String encryptString(String text) {
            // getBytes turns every character outside ASCII into '?' before enciphering.
            return Base64.encodeToString(encryptBytes(text.getBytes(StandardCharsets.US_ASCII)), Base64.NO_WRAP);
        }

        /**
         * Shared by both directions: mode picks encryption or decryption.
         */
        private byte[] run(int mode, byte[] data) {
            try {
                Cipher cipher = Cipher.getInstance(transformation);
                // An IV is passed only when one was set. ECB refuses an IV, and CBC decryption
                // needs the IV that was used to encrypt.
                if (iv == null)
                    cipher.init(mode, aesKey());
                else
                    cipher.init(mode, aesKey(), new IvParameterSpec(iv));
                return cipher.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        // AES-128: the first 16 bytes of the key's digest (SHA-256 gives 32).
        private SecretKeySpec aesKey() throws GeneralSecurityException {
            // Without a digest, the raw key must itself be 16, 24 or 32 bytes long; any other
            // length makes cipher.init throw.
            if (algorithm == null)
                return new SecretKeySpec(key, "AES");
            byte[] digest = MessageDigest.getInstance(algorithm).digest(key);
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        }
    }

    /**
     * Base64 (NO_WRAP) of a random IV followed by the AES/CBC/PKCS5Padding ciphertext of the
     * UTF-8 text.
     */
    public static String encrypt(String text) {
        // A new random IV on every call keeps equal texts from giving equal output; decrypt reads
        // the IV back from the first 16 bytes.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = new Builder(WEB_KEY).setTransformation(WEB_TRANSFORMATION).setIv(iv)
                .encryptBytes(text.getBytes(StandardCharsets.UTF_8));
        // Example: 2 bytes of text pad to one 16-byte block, so out holds 16 + 16 = 32 bytes and
        // the Base64 string has 44 characters.
        byte[] out = new byte[IV_LENGTH + cipherText.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt; null gives null.
     */
    public static String decrypt(String text) {
        if (text == null)
            return null;
        // Malformed Base64 makes decode throw IllegalArgumentException. Damaged ciphertext or a
        // wrong key fails the padding check in doFinal and comes out of run as
        // IllegalStateException.
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        byte[] plain = new Builder(WEB_KEY).setTransformation(WEB_TRANSFORMATION)
                .setIv(Arrays.copyOf(in, IV_LENGTH))
                .decryptBytes(Arrays.copyOfRange(in, IV_LENGTH, in.length));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
