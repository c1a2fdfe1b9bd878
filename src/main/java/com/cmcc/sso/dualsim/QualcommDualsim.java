/*
 * Implements the dual-SIM operations by reflecting slot-indexed methods on one shared
 * TelephonyManager. For SMS and listening it uses managers bound to the slot's subscription ID
 * instead. The constructor reads both slots' state, IDs, phone, network and call types into the
 * base snapshot, then registers a SimStateListener per slot. The getters turn a null reflective
 * result into -1 or null. The send and dial methods report only whether the request was issued
 * without an exception.
 */
package com.cmcc.sso.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cmcc.proxy.GbaHelper;

import java.lang.reflect.Method;

/**
 * 高通平台适配类
 */
public final class QualcommDualsim extends DualsimBase {
    /**
     * Created from the first context that needs it, then shared by every instance and by
     * isMultiSim.
     */
    private static TelephonyManager telephonyManager;
    // Each slot's listener, registered once per process however many managers are made.
    private static final SimStateListener[] listeners = new SimStateListener[2];
    private Context context;

    public QualcommDualsim(Context context) {
        SmsManager.getDefault();
        this.context = context;
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // Set true whatever the slot count; isMultiSim is the separate check for more than one
        // SIM.
        dualSimEnabled = true;
        state1 = getSimState(0);
        imsi1 = getSubscriberId(0);
        // The imei fields take the value returned by getSimSerialNumber for the slot.
        imei1 = getSimSerialNumber(0);
        phoneType1 = getPhoneType(0);
        networkType1 = getNetworkType(0);
        callState1 = getCallState(0);
        state2 = getSimState(1);
        imsi2 = getSubscriberId(1);
        imei2 = getSimSerialNumber(1);

        phoneType2 = getPhoneType(1);
        networkType2 = getNetworkType(1);
        callState2 = getCallState(1);
        // Listeners are registered after the snapshot is taken, and each slot registers at most
        // once per process.
        registerListener(0);
        registerListener(1);
    }

    /**
     * True only if a reflective getSimCount returns a count above 1; a null result gives false.
     */
    public static boolean isMultiSim(Context context) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        Object data = GbaHelper.invokeMethod(telephonyManager, "getSimCount", new Object[]{});
        if (data != null) {
            int count = (int) data;
            if (count > 1) {
                Log.d("Normal", "SimCount is " + count);
                return true;
            }
        }
        return false;

    }


    // 通过反射调用listen为指定卡注册状态监听
    private void registerListener(int slotId) {
        // A slot already holding a listener is skipped, and a listener is stored only after listen
        // succeeds, so a failed registration is tried again by the next instance.
        if (listeners[slotId] != null) {
            return;
        }
        try {
            // The slot's own subscription; a null subscription result throws here.
            TelephonyManager slotManager = telephonyManager.createForSubscriptionId(((int[]) getSubscriptionId(slotId))[0]);
            Method m = slotManager.getClass().getDeclaredMethod("listen",
                    new Class[]{PhoneStateListener.class, Integer.TYPE});
            // The mask holds the events up to data activity and the signal strengths; failures are
            // only printed.
            SimStateListener listener = new SimStateListener(context, slotId);
            m.invoke(slotManager, new Object[]{listener,
                    Integer.valueOf(255 | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)});
            listeners[slotId] = listener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getSubscriberId(int slotId) {
        Object data = GbaHelper.invokeMethod(telephonyManager, "getSubscriberId", new Object[]{slotId});
        return data == null ? null : (String) data;
    }

    private static String getSimSerialNumber(int slotId) {
        Object data = GbaHelper.invokeMethod(telephonyManager, "getSimSerialNumber", new Object[]{slotId});
        return data == null ? null : (String) data;
    }

    /**
     * Returns the int[] from SubscriptionManager.getSubId, or null when the call fails or the
     * array is null or empty, since reading element 0 then throws and is caught.
     */
    private static Object getSubscriptionId(int slotId) {
        Object data = null;
        try {
            data = GbaHelper.invokeStaticMethod("android.telephony.SubscriptionManager", "getSubId", new Object[]{slotId});
            int[] subIds = (int[]) data;
            Log.d("Normal", "getSubScriptionId===>" + subIds[0]);
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * -1 when reflection yields null, matching the base class's initial state value.
     */
    @Override
    public int getSimState(int simNumber) {
        Object[] params = new Object[]{simNumber};
        Object data = GbaHelper.invokeMethod(
                telephonyManager, "getSimState", params);
        return data == null ? -1 : (int) data;
    }

    @Override
    public boolean dial(Context context, int simId, String tel) {
        boolean result = false;
        try {
            Intent intent = new Intent(Intent.ACTION_CALL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri data = Uri.parse("tel:" + tel);
            intent.setData(data);

            //添加各种厂商键值对
            for (int i = 0; i < SimExtraKeys.KEYS.length; i++) {
                intent.putExtra(SimExtraKeys.KEYS[i], simId);
            }
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int simId) {
        boolean result = false;
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // Sent on the slot's subscription as sendDataMessage does; a null subscription result
            // throws here and the method returns false.
            int subscriptionId = ((int[]) getSubscriptionId(simId))[0];
            // The slot's own manager comes from the default one by reflection; true is returned
            // once both reflective calls come back without throwing.
            Object slotSmsManager = GbaHelper.invokeMethod(smsManager,
                    "getSmsManagerForSubscriptionId", new Object[]{subscriptionId});
            GbaHelper.invokeMethod(slotSmsManager, "sendTextMessage",
                    new Object[]{destinationAddress, scAddress, text, sentIntent, deliveryIntent});
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("mydebug", "QualcommDualsim-sendTextMessage:error" + e.getMessage());
        }
        return result;
    }

    @Override
    public boolean sendDataMessage(String destinationAddress, String scAddress, short destinationPort, byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent, int simId) {
        boolean result = false;
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // Same subscription lookup as sendTextMessage; null subscription data throws here and
            // the method returns false.
            int subscriptionId = ((int[]) getSubscriptionId(simId))[0];
            Object slotSmsManager = GbaHelper.invokeMethod(smsManager,
                    "getSmsManagerForSubscriptionId", new Object[]{subscriptionId});
            GbaHelper.invokeMethod(slotSmsManager, "sendDataMessage",
                    new Object[]{destinationAddress, scAddress, destinationPort,
                            data, sentIntent, deliveryIntent});
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("mydebug", "QualcommDualsim-sendDataMessage:error" + e.getMessage());
        }
        return result;
    }

    /**
     * Like the other slot getters, this reads the slot-indexed method by reflection and maps a
     * null result to -1.
     */
    @Override
    public int getPhoneType(int simNumber) {
        Object[] params = {simNumber};
        Object data = GbaHelper.invokeMethod(
                telephonyManager, "getPhoneType", params);
        return data == null ? -1 : (int) data;
    }

    @Override
    public int getNetworkType(int simNumber) {
        Object[] params = {simNumber};
        Object data = GbaHelper.invokeMethod(
                telephonyManager, "getNetworkType", params);
        return data == null ? -1 : (int) data;
    }

    @Override
    public int getCallState(int simNumber) {
        Object[] params = {simNumber};
        Object data = GbaHelper.invokeMethod(telephonyManager, "getCallState", params);
        return data == null ? -1 : (int) data;
    }
}
