package com.cmcc.sso.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Hex digests and the user-name rule.
 */
public final class HashUtil {
    /**
     * Whole-string match: 11 digits starting with 1, e.g. "12345678901".
     */
    private static final Pattern MSISDN = Pattern.compile("1\\d{10}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    /** SHA-256 of the text's UTF-8 bytes, in lowercase hex; null hashes as "null". */
    public static String hash(String text) {
        return hex(sha("SHA-256", String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
    }

    /** SHA-1 of the bytes, in lowercase hex: the digest form of an app signature. */
    public static String digest(byte[] data) {
        return hex(sha("SHA-1", data));
    }

    /** A user name is an 11-digit mobile number or an e-mail address. */
    public static boolean isValidUsername(String username) {
        return username != null
                && (MSISDN.matcher(username).matches() || EMAIL.matcher(username).matches());
    }

    static byte[] sha(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reverse of hex. */
    public static byte[] unhex(String hex) {
        // Two hex digits per byte, so "0aff" gives {0x0a, 0xff}. An odd last digit is ignored, and
        // a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masked to 0..255 so that negative bytes print as two digits, e.g. -1 as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
