package com.cmcc.sso.dualsim;

/**
 * Vendor intent-extra names used to choose the SIM slot for a call intent.
 */
public final class SimExtraKeys {
    /**
     * A shared public array: callers must not write into it.
     */
    public static final String[] KEYS = {
            "com.android.phone.extra.slot",
            "slot",
            "simId",
            "simSlot",
            "subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlotIndex",
            "slot_id"
    };

    private SimExtraKeys() {
    }
}
