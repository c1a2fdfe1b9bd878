package com.cmcc.sso.dualsim;

import android.content.Context;

/**
 * Creates SIM managers.
 */
public final class SimManagerFactory {

    private SimManagerFactory() {
    }

    /**
     * Returns a manager for a single-SIM phone.
     */
    public static SingleSimManager getSingleSimManager(Context context) {
        // Returns a new manager on every call. Each one takes its TelephonyManager from the given
        // context.
        return new SingleSimManager(context);
    }
}
