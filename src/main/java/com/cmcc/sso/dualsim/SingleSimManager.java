/*
 * Wraps one TelephonyManager, fetched at construction, and forwards the SIM, device, network and
 * call-state queries to it. Sending an SMS goes through SmsManager, and starting a call goes
 * through an ACTION_CALL intent. Both of these catch any exception, so the caller gets false
 * instead of a throw.
 */
package com.cmcc.sso.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cmcc.sso.util.LogUtil;

/**
 * SIM access for a single-SIM phone.
 */
public final class SingleSimManager {
    private final TelephonyManager telephonyManager;

    /**
     * Package-private, so instances come from SimManagerFactory; the service is looked up once
     * here and reused by every getter.
     */
    SingleSimManager(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns the IMSI of the SIM.
     */
    public String getImsi() {
        return telephonyManager.getSubscriberId();
    }

    /**
     * Returns the IMEI of the device.
     */
    @SuppressWarnings("deprecation")
    public String getImei() {
        return telephonyManager.getDeviceId();
    }

    public int getSimState() {
        return telephonyManager.getSimState();
    }

    public int getPhoneType() {
        return telephonyManager.getPhoneType();
    }

    public int getNetworkType() {
        return telephonyManager.getNetworkType();
    }

    public int getCallState() {
        return telephonyManager.getCallState();
    }

    /**
     * Sends a text message; returns false if sending throws.
     */
    public boolean sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        try {
            // Uses the default SmsManager, not one bound to a subscription, so the system's
            // default SIM sends the message.
            SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text,
                    sentIntent, deliveryIntent);
            return true;
        } catch (Exception e) {
            LogUtil.error("sendTextMessage failed: " + e);
            return false;
        }
    }

    /**
     * Starts a call to the given number; returns false if starting it throws.
     */
    public boolean call(Context context, String tel) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is set because the given context need not be an Activity, and
            // starting an activity from a non-Activity context requires it.
            Intent intent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + tel));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtil.error("call failed: " + e);
            return false;
        }
    }
}
