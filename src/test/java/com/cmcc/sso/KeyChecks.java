/*
 * Computes in plain Java the values that tests hand to the native key library or compare with its
 * results. The login key is a SHA-256 digest of two parts, and both the login MAC and the stored
 * Ks are hex HMAC-SHA256 values under that key.
 */
package com.cmcc.sso;

import com.cmcc.sso.util.HashUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The platform's side of the key scheme that the native key library checks. */
public final class KeyChecks {

    /**
     * The key is the SHA-256 of "k1:k2" in UTF-8 and is always 32 bytes long. For example, "n" and
     * "c" give the digest of the text "n:c".
     */
    public static byte[] loginKey(String k1, String k2) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest((k1 + ":" + k2).getBytes(StandardCharsets.UTF_8));
    }

    public static String loginMac(String k1, String k2, String btid, long sqn, long lifetime, String msg) {
        try {
            // The signed text joins its fields with colons. For example, btid "btid", sqn 1,
            // lifetime 3600 and msg "m" give "btid:1:3600:m".
            return hmacHex(loginKey(k1, k2), btid + ":" + sqn + ":" + lifetime + ":" + msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String storedKs(String k1, String k2) {
        try {
            return hmacHex(loginKey(k1, k2), "Ks");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hmacHex(String key, String text) {
        // The HMAC key is the ASCII bytes of the key string.
        return hmacHex(key.getBytes(StandardCharsets.US_ASCII), text);
    }

    public static String hmacHex(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HashUtil.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
