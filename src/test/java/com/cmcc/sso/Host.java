package com.cmcc.sso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.service.SsoService;
import com.cmcc.sso.stubs.GbaProxyService;
import com.cmcc.sso.stubs.PlatformServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays what surrounds the component on a phone: the platform (its stand-in), the network, the
 * SIMs, the GBA proxy, and the calling app, which sends its requests through the SDK side.
 */
public final class Host {
    public static final String APP_ID = "12345678";
    public static final String APP_KEY = "0123456789abcdef";
    public static final String APP_PACKAGE = "com.example.app";
    public static final String SOURCE_ID = "100001";
    public static final String GBA_ACTION = "com.cmcc.proxy.action.GBAService";

    public final Application app = RuntimeEnvironment.getApplication();
    public final PlatformServer server;

    public Host() throws Exception {
        // The default host has no GBA proxy, so its binding fails.
        this("absent", null);
    }

    /** A host whose GBA proxy is present (for the SIM of msisdn), silent, or absent. */
    public Host(String gba, String msisdn) throws Exception {
        server = PlatformServer.start();
        server.useAsProxy();
        // The certificate bytes registered here match the bytes installed for the package on the
        // next line.
        server.registerApp(APP_ID, APP_KEY, APP_PACKAGE, "example-app-cert".getBytes(), SOURCE_ID, "1");
        installPackage(APP_PACKAGE, "example-app-cert".getBytes());
        installPackage(app.getPackageName(), "sso-cert".getBytes());
        // The defaults are wifi and no SIM. Tests change them afterwards through network and sims.
        network("wifi");
        sims();
        gba(gba, msisdn);
        // each test is a new process: no telephony manager, SIM listener or GBA binding of an earlier one
        for (String[] cached : new String[][]{{"com.cmcc.sso.dualsim.QualcommDualsim", "telephonyManager"},
                {"com.cmcc.proxy.GbaServiceManager", "service"}, {"com.cmcc.proxy.GbaServiceManager", "connection"}}) {
            // These are looked up by name, so renaming any of these fields or classes fails every
            // test here at runtime.
            Field field = Class.forName(cached[0]).getDeclaredField(cached[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field listeners = Class.forName("com.cmcc.sso.dualsim.QualcommDualsim").getDeclaredField("listeners");
        listeners.setAccessible(true);
        // Only the entries are cleared; the array object itself is kept.
        Arrays.fill((Object[]) listeners.get(null), null);
        // This is created after the resets above, so it starts without an earlier test's cached
        // objects.
        SsoService sso = Robolectric.buildService(SsoService.class).create().get();
        // the library stays loaded across tests of this JVM: point it at this test's key directory
        Field ksDir = KeyHandlerNative.class.getDeclaredField("ksDir");
        ksDir.setAccessible(true);
        Method setKsDir = KeyHandlerNative.class.getDeclaredMethod("a", String.class);
        setKsDir.setAccessible(true);
        setKsDir.invoke(null, ksDir.get(null));
        // This binds the SDK's service intent to this in-process service, so AuthnHelperCore
        // reaches it without a real bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AuthnHelperCore.SERVICE_ACTION).setPackage(app.getPackageName()),
                new ComponentName(app, SsoService.class), sso.onBind(null));
    }

    public void installPackage(String packageName, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature(certificate)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** none, wifi, wap (mobile with a wap APN) or mobile (with a net APN). */
    public void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (!"none".equals(kind)) {
            boolean wifi = "wifi".equals(kind);
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                    NetworkInfo.State.CONNECTED);
            // Any kind other than none, wifi or wap counts as mobile with "cmnet".
            shadowOf(info).setExtraInfo(wifi ? null : "wap".equals(kind) ? "cmwap" : "cmnet");
        }
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The SIMs in the phone, by IMSI: none, one or two. */
    public void sims(String... imsis) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        DualSimPhone.imsis = imsis;
        // This is at least one slot, so a phone without a SIM is still a single-slot phone.
        shadowOf(tm).setPhoneCount(Math.max(1, imsis.length));
        shadowOf(tm).setActiveModemCount(Math.max(1, imsis.length));
        shadowOf(tm).setSubscriberId(imsis.length > 0 ? imsis[0] : null);
        shadowOf(tm).setDeviceId("860000000000001");
        // All SIMs share one state: ready when any IMSI is given, otherwise absent.
        int ready = imsis.length > 0 ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT;
        shadowOf(tm).setSimState(ready);
        for (int slot = 0; slot < imsis.length; slot++) {
            shadowOf(tm).setSimState(slot, ready);
            // each SIM's subscription (slot + 1) has its own manager, the first SIM's the default
            shadowOf(tm).setTelephonyManagerForSubscriptionId(slot + 1,
                    slot == 0 ? tm : Shadow.newInstanceOf(TelephonyManager.class));
        }
    }

    private void gba(String mode, String msisdn) {
        if ("absent".equals(mode)) {
            // With this set, binding the GBA action fails.
            shadowOf(app).declareActionUnbindable(GBA_ACTION);
        } else {
            // Every mode other than "absent" binds a proxy; "silent" is passed to it as a flag.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(GBA_ACTION).setPackage("com.cmcc.proxy"),
                    new ComponentName("com.cmcc.proxy", "com.cmcc.proxy.GBAService"),
                    new GbaProxyService(server, msisdn, "silent".equals(mode)));
        }
    }

    /** A request of the example app: its id, key, package and login types, and the given fields. */
    public static Bundle command(int commandId, String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("appid", APP_ID);
        bundle.putString("appkey", APP_KEY);
        bundle.putString("packagename", APP_PACKAGE);
        bundle.putString("logintype", "gba,wap,datasms,mannal");
        bundle.putInt("commandid", commandId);
        // A trailing key without a value is dropped: ("a", "1", "b") stores only a=1.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }

    /** Sends the request through the SDK side and waits for its result. */
    public Bundle request(Bundle request) throws InterruptedException {
        // This holds four results; a fifth callback before the poll makes add throw
        // IllegalStateException.
        BlockingQueue<Bundle> results = new ArrayBlockingQueue<Bundle>(4);
        new AuthnHelperCore(app).request(request, results::add);
        long deadline = System.currentTimeMillis() + 30000;
        Bundle result;
        while ((result = results.poll(10, TimeUnit.MILLISECONDS)) == null) {
            // Callbacks posted to the paused main looper run only when it is idled, so each empty
            // poll idles it.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no result for " + request);
            }
        }
        // Only the first result is returned; any later one is dropped with the queue.
        return result;
    }

    public Bundle request(int commandId, String... keyValues) throws InterruptedException {
        return request(command(commandId, keyValues));
    }

    public void close() {
        server.stop();
    }
}
