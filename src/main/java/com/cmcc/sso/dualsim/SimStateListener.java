/*
 * Receives phone-state callbacks for one SIM slot and mostly logs them, tagging data-activity,
 * data-connection and signal events with the slot number. Call-state changes are the one event
 * passed on. Each becomes an ACTION_PHONESTATE_CHANGE broadcast limited to this app, carrying the
 * slot, state and incoming number. QualcommDualsim creates one listener per slot and registers it
 * on that slot's subscription.
 */
package com.cmcc.sso.dualsim;

import android.content.Context;
import android.content.Intent;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.cmcc.sso.util.LogUtil;

public final class SimStateListener extends PhoneStateListener {

    private Context context;
    /**
     * Slot index given at registration, 0 or 1 from QualcommDualsim; it appears in log lines and
     * in the broadcast's simID extra.
     */
    private int slotId;

    public SimStateListener(Context context, int slotId) {
        // Events arrive on the main thread: the thread that registers may have no looper.
        super(context.getMainExecutor());
        this.context = context;
        this.slotId = slotId;
    }

    @Override
    public void onCallForwardingIndicatorChanged(boolean cfi) {
        // Callbacks like this one call super, write a fixed log line and pass nothing on.
        super.onCallForwardingIndicatorChanged(cfi);
        LogUtil.log("mydebug", "onCallForwardingIndicatorChanged");
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        LogUtil.log("mydebug", "onCallStateChanged");
        // setPackage limits delivery to receivers in this app; outgoingCall is always false here,
        // and incomingNumber is passed through as received, possibly empty.
        Intent intent = new Intent("ACTION_PHONESTATE_CHANGE")
                .putExtra("outgoingCall", false)
                .putExtra("simID", slotId)
                .putExtra("callState", state)
                .putExtra("incomingNumber", incomingNumber)
                .setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        LogUtil.log("mydebug", "onCellLocationChanged");

    }

    @Override
    public void onDataActivity(int direction) {
        super.onDataActivity(direction);
        // Each listed direction logs its name right after the slot number; unlisted values log
        // nothing.
        switch (direction) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                LogUtil.log("mydebug", "sim-" + slotId + "DATA_ACTIVITY_NONE" + " " + " ");
                break;
            case TelephonyManager.DATA_ACTIVITY_IN:
                LogUtil.log("mydebug", "sim-" + slotId + "DATA_ACTIVITY_IN" + " " + " ");
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                LogUtil.log("mydebug", "sim-" + slotId + "DATA_ACTIVITY_OUT" + " " + " ");
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                LogUtil.log("mydebug", "sim-" + slotId + "DATA_ACTIVITY_INOUT" + " " + " ");
                break;
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
                LogUtil.log("mydebug", "sim-" + slotId + "DATA_ACTIVITY_DORMANT" + " " + " ");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        // Only a pass-through; the two-argument overload below does the logging.
        super.onDataConnectionStateChanged(state);
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        // Logs the state name with the network type, e.g. slot 0 connected on type 13 gives
        // sim-0DATA_CONNECTED  networkType:13; unlisted states log nothing.
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                LogUtil.log("mydebug", "sim-" + slotId + "DATA_DISCONNECTED" + " " + " networkType:" + networkType);
                break;
            case TelephonyManager.DATA_CONNECTING:
                LogUtil.log("mydebug", "sim-" + slotId + "DATA_CONNECTING" + " " + " networkType:" + networkType);
                break;
            case TelephonyManager.DATA_CONNECTED:
                LogUtil.log("mydebug", "sim-" + slotId + "DATA_CONNECTED" + " " + " networkType:" + networkType);
                break;
            case TelephonyManager.DATA_SUSPENDED:
                LogUtil.log("mydebug", "sim-" + slotId + "DATA_SUSPENDED" + " " + " networkType:" + networkType);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageWaitingIndicatorChanged(boolean mwi) {
        super.onMessageWaitingIndicatorChanged(mwi);
        LogUtil.log("mydebug", "onMessageWaitingIndicatorChanged");

    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        LogUtil.log("mydebug", "onServiceStateChanged");
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // Logs only the slot number; the strength values are not read.
        LogUtil.log("mydebug", "sim-" + slotId + "onSignalStrengthsChanged" + " " + " ");
    }

}
