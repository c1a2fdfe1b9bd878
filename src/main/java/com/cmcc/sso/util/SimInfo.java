package com.cmcc.sso.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.dualsim.DualsimBase;

/**
 * The phone's SIM and APN state as the login channels need it.
 */
public final class SimInfo {
    /** IMSI prefixes (MCC+MNC) of the operator whose SIMs can log in by data SMS. */
    private static final String[] CMCC_PREFIXES = {"46000", "46002", "46004", "46007", "46008"};

    private final Context context;

    public SimInfo(Context context) {
        this.context = context;
    }

    /** True when the active network's APN is a wap APN. */
    public boolean isWapApn() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network, or one without extra info, counts as not wap.
        String apn = info == null ? null : info.getExtraInfo();
        return !TextUtils.isEmpty(apn) && apn.toLowerCase().contains("wap");
    }

    /** The slot of the first ready SIM: 0 on a single-SIM phone, 0 or 1 on a dual-SIM phone, -1 when none is ready. */
    public int getSimSlot() {
        try {
            String imsi = GbaHelper.getImsi(context);
            // A comma in the IMSI string marks a dual-SIM phone. Slot 0 is chosen first when both
            // are ready.
            if (imsi != null && imsi.contains(",")) {
                DualsimBase manager = GbaHelper.getDualsimManager(context);
                if (manager.getState1() == TelephonyManager.SIM_STATE_READY) {
                    return 0;
                }
                return manager.getState2() == TelephonyManager.SIM_STATE_READY ? 1 : -1;
            }
            // On a single-SIM phone only slot 0 exists.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSimState() == TelephonyManager.SIM_STATE_READY ? 0 : -1;
        } catch (Exception e) {
            LogUtil.info("sim slot unreadable: " + e.getMessage());
            return -1;
        }
    }

    /** On a dual-SIM phone: 1 or 2 when exactly that SIM is the operator's, otherwise 0. */
    public int getCmccSimNo() {
        try {
            DualsimBase manager = GbaHelper.getDualsimManager(context);
            boolean first = isCmcc(manager.getImsi1());
            boolean second = isCmcc(manager.getImsi2());
            // When both SIMs or neither match, the result is 0, since no single SIM can be picked.
            if (first != second) {
                return first ? 1 : 2;
            }
        } catch (Exception e) {
            LogUtil.info("sim operator unreadable: " + e.getMessage());
        }
        return 0;
    }

    private static boolean isCmcc(String imsi) {
        if (imsi != null) {
            for (String prefix : CMCC_PREFIXES) {
                // Matches on the prefix only, e.g. "460001234567890" matches "46000".
                if (imsi.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
