package com.cmcc.proxy;

/**
 * Texts of the GBA proxy's events, and the NAF id that this component asks its key for.
 */
final class GbaMessages {
    private static final String NAF_ID = "sso.naf.cmcc";

    static String getNafId() {
        return NAF_ID;
    }

    /**
     * Types 1 to 3 are the proxy's steps. Only errorCode 0x1f counts as success: describe(2, 5)
     * gives "gba proxy requestKs_NAF failed, errorCode 5".
     */
    static String describe(int type, int errorCode) {
        String event;
        switch (type) {
            case 1:
                event = "initialize";
                break;
            case 2:
                event = "requestKs_NAF";
                break;
            case 3:
                event = "respondChall";
                break;
            default:
                event = "event " + type;
        }
        return "gba proxy " + event + (errorCode == 0x1f ? " succeeded" : " failed, errorCode " + errorCode);
    }
}
