package com.cmcc.sso.util.crypto;

/**
 * Decoder of the key parts that the native library hides. This build carries no decoder for
 * them: the native library's stand-in hides no text, so decode refuses every input.
 */
public final class CryptoHelper {

    /**
     * Always throws UnsupportedOperationException, for any data including null; callers must
     * expect it.
     */
    public byte[] decode(String data) throws Exception {
        throw new UnsupportedOperationException("hidden key parts are not decoded in this build");
    }
}
