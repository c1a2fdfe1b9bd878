package com.cmcc.sso;

import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The per-slot telephony calls of a dual-SIM phone that Robolectric's shadows lack: the IMSI and
 * SIM serial of a slot, and a slot's subscription id. Tests that use two SIMs name these shadows
 * in their @Config.
 */
public final class DualSimPhone {
    /**
     * Set by Host.sims, with one IMSI per slot and slot 0 first. When empty there is no SIM, so
     * every slot answers null.
     */
    static String[] imsis = new String[0];

    /**
     * Extends Robolectric's shadow so its own setters stay usable beside these per-slot calls.
     */
    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        @Implementation
        protected String getSubscriberId(int slot) {
            // A slot past the last SIM reads as empty; a negative slot throws.
            return slot < imsis.length ? imsis[slot] : null;
        }

        @Implementation
        protected String getSimSerialNumber(int slot) {
            // The serial is "8986" plus the IMSI from its sixth character on: "460001234567890"
            // gives "89861234567890". An IMSI shorter than five characters throws.
            return slot < imsis.length ? "8986" + imsis[slot].substring(5) : null;
        }
    }

    @Implements(SubscriptionManager.class)
    public static class Subscriptions extends ShadowSubscriptionManager {
        @Implementation
        protected static int[] getSubId(int slot) {
            // Subscription ids are slot + 1, the same ids Host.sims uses for each SIM's telephony
            // manager.
            return slot < imsis.length ? new int[]{slot + 1} : null;
        }
    }
}
