/*
 * encrypt draws a fresh IV for each call, seals the UTF-8 bytes and returns Base64 of the IV
 * followed by ciphertext and tag; decrypt splits that same layout apart. Both get the key through
 * key(), which creates the key file when it is absent, reads it once and keeps it in a static
 * field for the life of the class.
 */
package com.hp.sdn.app.sentinel.utils;

import com.hp.sdn.app.sentinel.svcs.app.PropertyManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of property values (AES-GCM, Base64 text with the IV in front), under a random key
 * made on first use and kept, readable by its owner only, in the configuration directory.
 */
public final class SentinelCrypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_FILE = "sentinel.key";
    private static final int KEY_LEN = 16;
    /**
     * Twelve bytes is the usual GCM IV size; a new random IV per message matters because GCM must
     * never reuse an IV under the same key.
     */
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKeySpec key;

    private SentinelCrypto() {
    }

    public static String encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LEN];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The copy already has room for the sealed bytes, so out is the IV, then ciphertext and
        // 16-byte tag; encrypting "pw" gives 12 + 2 + 16 = 30 bytes, which is 40 Base64
        // characters.
        byte[] out = Arrays.copyOf(iv, IV_LEN + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LEN, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64 or too short
     * @throws GeneralSecurityException when the text was not made by encrypt
     */
    public static String decrypt(String text) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LEN));
        // The tag is checked here, so altered text or a different key fails with an
        // AEADBadTagException.
        return new String(cipher.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
    }

    /**
     * Synchronized so two first calls cannot both create the key file.
     */
    private static synchronized SecretKeySpec key() throws GeneralSecurityException {
        if (key == null) {
            Path file = Paths.get(PropertyManager.getAbsoluteConfigPath(KEY_FILE));
            try {
                if (!Files.exists(file)) {
                    byte[] fresh = new byte[KEY_LEN];
                    RANDOM.nextBytes(fresh);
                    Files.write(Files.createFile(file,
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))), fresh);
                }
                // The key is whatever the file holds; the 16 bytes written above give AES-128.
                key = new SecretKeySpec(Files.readAllBytes(file), "AES");
            } catch (IOException e) {
                throw new GeneralSecurityException("Cannot read the key " + file, e);
            }
        }
        return key;
    }
}
