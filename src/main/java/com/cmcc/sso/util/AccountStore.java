package com.cmcc.sso.util;

import android.content.Context;

import com.cmcc.sso.loader.AssetLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key shared with the sign-in platform (the asset "sso.key", 32 bytes in hex): encrypts what
 * the client sends, decrypts what the platform sends, and signs and verifies with HMAC-SHA256.
 */
public final class AccountStore {
    private static AccountStore instance;

    private final byte[] key;

    private AccountStore(byte[] key) {
        this.key = key;
    }

    /**
     * The key is read once per process and then shared. If the asset is missing or malformed,
     * instance stays null, so every call retries and throws.
     */
    public static synchronized AccountStore getInstance(Context context) {
        if (instance == null) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    AssetLoader.openAsset("sso.key"), StandardCharsets.US_ASCII))) {
                // Only the first line is used. 64 hex digits give the 32-byte key, and an odd
                // trailing digit is dropped by unhex.
                instance = new AccountStore(HashUtil.unhex(in.readLine().trim()));
            } catch (Exception e) {
                throw new IllegalStateException("sso.key unreadable", e);
            }
        }
        return instance;
    }

    /** AES-CBC with a random IV in front, in Base64; null stays null. */
    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // A fresh IV on each call, so the same text encrypts differently each time. decrypt
            // reads the IV back from the first 16 bytes.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is 16 IV bytes, then the ciphertext. For "abc" that is 16 + 16 = 32 bytes,
            // which is 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reverse of encrypt; null when the text is not a valid encryption under this key. */
    public String decrypt(String encrypted) {
        try {
            byte[] in = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(in, 0, 16));
            // A wrong key, bad padding, bad Base64 or null input all return null instead of
            // throwing.
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.info("decrypt failed: " + e);
            return null;
        }
    }

    /** The challenge of the GBA proxy comes encrypted under the same key. */
    public String decodeChallenge(String challenge) {
        return decrypt(challenge);
    }

    /** HMAC-SHA256 of the data, in lowercase hex. */
    public String sign(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HashUtil.hex(mac.doFinal(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean verify(byte[] data, String signature) {
        // Compared in constant time. The signature's case is ignored because sign returns
        // lowercase hex.
        return signature != null && MessageDigest.isEqual(
                sign(data).getBytes(StandardCharsets.US_ASCII),
                signature.toLowerCase().getBytes(StandardCharsets.US_ASCII));
    }
}
