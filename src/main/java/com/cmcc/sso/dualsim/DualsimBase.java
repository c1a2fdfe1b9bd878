/*
 * Holds a snapshot of two SIM slots' identifiers and radio states, and declares the per-slot
 * operations a chipset-specific subclass must supply. Subclasses fill the protected fields,
 * typically from their own implementations of the abstract getters, and the final accessors return
 * them as stored. toString renders the snapshot as a multi-line Chinese report. It turns SIM,
 * phone and call state codes into text through private lookup helpers, while network types print
 * as raw numbers.
 */
package com.cmcc.sso.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public abstract class DualsimBase {
    protected String imsi1;
    protected String imsi2;
    protected String imei1;
    protected String imei2;

    /**
     * False until a subclass sets it; the base class never changes it.
     */
    protected boolean dualSimEnabled = false;
    /**
     * -1 marks a slot state not yet read; getSimStateText prints it as unknown through its default
     * branch.
     */
    protected int state1 = -1;
    protected int state2 = -1;
    protected int phoneType1;
    protected int networkType1;
    protected int callState1;
    protected int phoneType2;
    protected int networkType2;
    protected int callState2;

    /**
     * Read once when the class loads; being static, every subclass sees the same value.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * 是否是双卡手机
     */
    public final boolean isDualSim() {
        return dualSimEnabled;
    }

    public final String getImsi1() {
        return imsi1;
    }

    public final String getImsi2() {
        return imsi2;
    }

    public final String getImei1() {
        return imei1;
    }

    public final String getImei2() {
        return imei2;
    }

    public final int getState1() {
        return state1;
    }

    public final int getState2() {
        return state2;
    }

    /**
     * 调用 拨打电话
     *
     * @param context   上下文
     * @param simNumber sim卡编号 0或1
     * @param tel       电话号码
     */
    public abstract boolean dial(Context context, int simNumber, String tel);

    /**
     * 发送短信
     */
    public abstract boolean sendTextMessage(String destinationAddress, String scAddress, String text,
                                            PendingIntent sentIntent, PendingIntent deliveryIntent, int simId);

    /**
     * 发送数据短信
     */
    public abstract boolean sendDataMessage(String destinationAddress, String scAddress, short destinationPort,
                                            byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent, int simId);

    /**
     * 获取卡的状态
     */
    public abstract int getSimState(int simNumber);

    /**
     * Maps a SIM state code to Chinese text; SIM_STATE_UNKNOWN and any unlisted code, such as -1
     * from a failed read, give the same unknown text.
     */
    private static String getSimStateText(int simState) {
        StringBuffer buffer = new StringBuffer();
        switch (simState) {
            // 未知状态
            case TelephonyManager.SIM_STATE_UNKNOWN:
                buffer.append("未知状态");
                break;
            // 没插卡
            case TelephonyManager.SIM_STATE_ABSENT:
                buffer.append("没插卡");
                break;
            // 锁定状态，需要网络的PIN码解锁
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                buffer.append("锁定状态，需要网络的PIN码解锁");
                break;
            // 锁定状态，需要用户的PIN码解锁
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                buffer.append("锁定状态，需要用户的PIN码解锁");
                break;
            // 锁定状态，需要用户的PUK码解锁
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                buffer.append("锁定状态，需要用户的PUK码解锁");
                break;
            // 就绪状态
            case TelephonyManager.SIM_STATE_READY:
                buffer.append("就绪状态");
                break;
            default:
                buffer.append("未知状态");
        }
        return buffer.toString();
    }

    /**
     * 当前使用的移动终端类型
     */
    public abstract int getPhoneType(int simNumber);

    /**
     * Returns the constant's name for the four listed phone types and a Chinese unknown word
     * otherwise, e.g. for -1 from a failed lookup.
     */
    private static String getPhoneTypeText(int phoneType) {
        StringBuffer buffer = new StringBuffer();
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                buffer.append("PHONE_TYPE_NONE");
                break;
            // GSM信号
            case TelephonyManager.PHONE_TYPE_GSM:
                buffer.append("PHONE_TYPE_GSM");
                break;
            // Cdma信号
            case TelephonyManager.PHONE_TYPE_CDMA:
                buffer.append("PHONE_TYPE_CDMA");
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                buffer.append("PHONE_TYPE_SIP");
                break;
            default:
                buffer.append("未知");
        }
        return buffer.toString();
    }

    public abstract int getNetworkType(int simNumber);

    /**
     * 调用getCallState获取指定卡的通话状态
     */
    public abstract int getCallState(int simNumber);

    /**
     * Same pattern for call states: IDLE, OFFHOOK and RINGING by name, anything else as unknown.
     */
    private static String getCallStateText(int callState) {
        StringBuffer buffer = new StringBuffer();
        switch (callState) {
            // 无通话
            case TelephonyManager.CALL_STATE_IDLE:
                buffer.append("CALL_STATE_IDLE");
                break;
            // 通话中
            case TelephonyManager.CALL_STATE_OFFHOOK:
                buffer.append("CALL_STATE_OFFHOOK");
                break;
            // 响铃
            case TelephonyManager.CALL_STATE_RINGING:
                buffer.append("CALL_STATE_RINGING");
                break;
            default:
                buffer.append("未知");
        }
        return buffer.toString();
    }

    /**
     * Phone type and call state print as text followed by the raw code, e.g. PHONE_TYPE_GSM(1),
     * while network type prints only as a number; slot 1's lines come first, then a star
     * separator, then slot 2's.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DualsimBase{")
                .append("\n是否双卡：\n").append(dualSimEnabled)
                .append("\n卡1-Imsi：\n").append(imsi1)
                .append("\n卡1-Imei：\n").append(imei1)
                .append("\n卡1-state：\n").append(getSimStateText(state1))
                .append("\n卡1-phoneType：\n").append(getPhoneTypeText(phoneType1)).append("(").append(phoneType1).append(")")
                .append("\n卡1-networkType：\n").append(networkType1)
                .append("\n卡1-callState：\n").append(getCallStateText(callState1)).append("(").append(callState1).append(")")
                .append("\n******************************")
                .append("\n卡2-Imsi：\n").append(imsi2)
                .append("\n卡2-Imei：\n").append(imei2)
                .append("\n卡2-state：\n").append(getSimStateText(state2))
                .append("\n卡2-phoneType：\n").append(getPhoneTypeText(phoneType2)).append("(").append(phoneType2).append(")")
                .append("\n卡2-networkType：\n").append(networkType2)
                .append("\n卡2-callState：\n").append(getCallStateText(callState2)).append("(").append(callState2).append(")")
                .append("}");
        return sb.toString();
    }
}
