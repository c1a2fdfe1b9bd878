package com.cmcc.proxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.sso.dualsim.DualsimBase;
import com.cmcc.sso.dualsim.QualcommDualsim;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;
import com.cmcc.sso.util.SpStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs one GBA key request against the device's GBA proxy, and the device, app and crypto helpers
 * that the component shares.
 */
public final class GbaHelper {
    /** How long the proxy may take, binding included, before the run counts as failed. */
    private static final long GBA_TIMEOUT = 8000L;

    private GbaCallback listener;
    private GbaProxyCallback proxyCallback;
    private Timer timer;
    /**
     * Guarded by this; set by the first deliverResult so the timeout, the proxy and a failed bind
     * can't all report.
     */
    private boolean delivered;

    /** The result of a GBA run: "result", and on success "btid" and "ksnaf". */
    public static Bundle buildResult(boolean success, String btid, String ksNaf) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", success);
        bundle.putString("btid", btid);
        bundle.putString("ksnaf", ksNaf);
        return bundle;
    }

    /**
     * Binds the proxy if needed and starts its initialise, key request and challenge steps; the
     * listener gets exactly one result, a failed one when the proxy stays silent.
     */
    public void startGba(Context context, GbaCallback callback, boolean rebind) {
        // Set before the timer starts, since the timeout may deliver at any point after that.
        this.listener = callback;
        // Proxy results pass through deliverResult so they count against the single delivery.
        this.proxyCallback = new GbaProxyCallback(context, new GbaCallback() {
            @Override
            public void onResult(Bundle result) {
                deliverResult(result);
            }
        });
        // The timer is a daemon and starts before binding, so the 8000 ms limit covers the bind as
        // well.
        timer = new Timer("gba-timeout", true);
        timer.schedule(new GbaTimeoutTask(this), GBA_TIMEOUT);
        // An existing connection is reused unless a rebind is asked for.
        if (rebind || GbaServiceManager.service == null) {
            GbaServiceManager.bind(context);
        }
        long deadline = System.currentTimeMillis() + GBA_TIMEOUT;
        // Polls every 20 ms and stops early once the timeout has already delivered a result.
        while (GbaServiceManager.service == null && System.currentTimeMillis() < deadline && !isDelivered()) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // Interruption ends the wait; a service that is still null then fails the run
                // below.
                break;
            }
        }
        IGBAService service = GbaServiceManager.service;
        if (service == null) {
            LogUtil.error("gba proxy not connected");
            // Ignored when the timeout has already delivered.
            deliverResult(buildResult(false, null, null));
            return;
        }
        try {
            // The result arrives later through proxyCallback; this method does not wait for it.
            service.initialize(proxyCallback);
        } catch (RemoteException e) {
            LogUtil.error("gba proxy initialize failed: " + e);
            deliverResult(buildResult(false, null, null));
        }
    }

    private synchronized boolean isDelivered() {
        return delivered;
    }

    /** Hands the first result to the listener and ignores any later one. */
    void deliverResult(Bundle result) {
        // Only the check-and-set is under the lock; the listener runs outside it.
        synchronized (this) {
            if (delivered) {
                return;
            }
            delivered = true;
        }
        // The timer is cancelled so it can't deliver again, and the proxy callback is disabled so
        // later events are dropped.
        timer.cancel();
        proxyCallback.setCallbackEnabled(false);
        listener.onResult(result);
    }

    /** The IMSI, or on a dual-SIM phone both IMSIs joined by a comma. */
    public static String getImsi(Context context) {
        if (QualcommDualsim.isMultiSim(context)) {
            DualsimBase manager = getDualsimManager(context);
            String imsi1 = manager.getImsi1();
            String imsi2 = manager.getImsi2();
            // "imsi1,imsi2" when both are set, else whichever one is non-empty, which may itself
            // be empty.
            if (!TextUtils.isEmpty(imsi1) && !TextUtils.isEmpty(imsi2)) {
                return imsi1 + "," + imsi2;
            }
            return TextUtils.isEmpty(imsi1) ? imsi2 : imsi1;
        }
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    public static DualsimBase getDualsimManager(Context context) {
        return new QualcommDualsim(context);
    }

    /** The cached app info "sourceid,issipapp,package,sign" of an appid, split; null if none. */
    public static String[] getAppInfo(Context context, String appId) {
        // The appid itself is the SpStore key.
        String info = SpStore.getString(context, appId, null);
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        String[] parts = info.split(",");
        // Any other number of fields counts as no info: "a,b,c" gives null.
        return parts.length == 4 ? parts : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The first signing certificate of an installed package, or null. */
    public static byte[] getSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            // Only the first certificate is returned.
            return info.signatures == null || info.signatures.length == 0 ? null
                    : info.signatures[0].toByteArray();
        } catch (Exception e) {
            LogUtil.info("no signature for " + packageName);
            return null;
        }
    }

    public static String encodeSign(byte[] sign) {
        return sign == null ? null : Base64.getEncoder().encodeToString(sign);
    }

    /** AES-ECB under the app key's bytes, in hex; the same input always gives the same text. */
    public static String encrypt(String appKey, String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "AES"));
            return HashUtil.hex(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtil.error("encrypt failed: " + e);
            return "";
        }
    }

    /** The reverse of encrypt; null when the text was not encrypted under this key. */
    public static String decrypt(String appKey, String hex) {
        try {
            // Bad hex, a wrong key or bad padding all end in null.
            byte[] data = HashUtil.unhex(hex);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.info("decrypt failed: " + e);
            return null;
        }
    }

    /** True when the text holds a time in milliseconds that falls on today's date. */
    public static boolean isToday(String millis) {
        try {
            Calendar then = Calendar.getInstance();
            then.setTimeInMillis(Long.parseLong(millis));
            Calendar now = Calendar.getInstance();
            return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The IMEI, or the Android id where it can't be read. */
    public static String getDeviceId(Context context) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (Exception e) {
            LogUtil.info("device id not readable: " + e.getMessage());
        }
        // Used when the IMEI is empty or reading it throws.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A stable code of this device, mixed into the key files' names. */
    public static String getMachineCode(Context context) {
        // Changes whenever ANDROID_ID changes, and with it the key files' names.
        return HashUtil.hash(Build.MANUFACTURER + "|" + Build.MODEL + "|"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getDeviceArch() {
        // The first supported ABI, else the JVM's os.arch.
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
    }

    /** Unpacks dir/zipName into dir. */
    public static void extractZip(String zipName, String dir) throws java.io.IOException {
        // The zip lies in dir and is unpacked beside it; files that already exist are overwritten.
        try (ZipFile zip = new ZipFile(new File(dir, zipName))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /** Calls the target's public method of that name that takes these arguments; null if none does. */
    public static Object invokeMethod(Object target, String name, Object[] args) {
        // A null target gives null. Methods match on name and argument count only, and null also
        // comes back from a void method or when every match throws.
        return target == null ? null : invoke(target.getClass(), target, name, args);
    }

    public static Object invokeStaticMethod(String className, String name, Object[] args) {
        try {
            // An unknown class gives null.
            return invoke(Class.forName(className), null, name, args);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            // Argument types are not compared; a match that throws is logged and the next one is
            // tried.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (Exception e) {
                    LogUtil.debug("invoke " + name + " failed: " + e);
                }
            }
        }
        return null;
    }
}
