package com.cmcc.sso.endpoint;

/**
 * The environment this build talks to, its version, and where it keeps keys and packages.
 */
public final class StorageDirs {
    /**
     * Mutable and process-wide. It stays RELEASE unless a caller changes it.
     */
    public static Environment2 environment = Environment2.RELEASE;

    /**
     * getLibPath compares this with the installed version to pick the native library.
     */
    private static final String VERSION = "1.0.0.0";

    public static String getVersion() {
        return VERSION;
    }

    /** Where downloaded packages are kept under the given root. */
    public static String getStorePath(String root) {
        return root + "/cmccsso";
    }

    public static String getInternalKsDir(String filesDir) {
        return filesDir + "/ks";
    }

    public static String getExternalKsDir(String sdRoot) {
        return sdRoot + "/.cmccsso_ks";
    }
}
