/*
 * Drives AuthnHelperCore against the service under Robolectric and counts the results that reach
 * the caller's callback. The first test lets the host's own service answer command 14, then checks
 * for a single result, with the connection unbound even though Robolectric reports a disconnect on
 * unbind. The second binds a stub whose getToken never calls back, then fires
 * onServiceDisconnected by hand to produce the lost-service result.
 */
package com.cmcc.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;

import com.cmcc.sso.Host;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.ISsoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app side: a request's result comes back once; a service lost before answering gives 102001. */
@RunWith(RobolectricTestRunner.class)
public class SdkConnectionTest {

    @Test
    public void answeredRequestGetsOneResultAndNoneOnUnbind() throws Exception {
        Host host = new Host();
        // Makes each unbindService call onServiceDisconnected, so a helper that reacted to that
        // late disconnect would add a second result.
        shadowOf(host.app).setUnbindServiceCallsOnServiceDisconnected(true);
        List<Bundle> results = new ArrayList<Bundle>();
        new AuthnHelperCore(host.app).request(Host.command(14), results::add);
        // The answer arrives asynchronously, so the loop idles the main looper every 10 ms for up
        // to 10 seconds until a result lands.
        long deadline = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs any callback queued by the unbind before the results are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals(102301, results.get(0).getInt("resultCode"));
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        host.close();
    }

    @Test
    public void serviceLostBeforeAnsweringGives102001() throws Exception {
        Host host = new Host();
        ComponentName name = new ComponentName(host.app, "com.cmcc.sso.service.SsoService");
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AuthnHelperCore.SERVICE_ACTION).setPackage(host.app.getPackageName()), name,
                new ISsoService.Stub() {
                    @Override
                    public void getToken(Bundle request, IPCCallback callback) {
                    }
                });
        List<Bundle> results = new ArrayList<Bundle>();
        new AuthnHelperCore(host.app).request(Host.command(7), results::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        // The stub's connection is the only bound one, at index 0, and calling its
        // onServiceDisconnected simulates the service dying mid-request.
        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(name);
        assertEquals(1, results.size());
        assertEquals(102001, results.get(0).getInt("resultCode"));
        host.close();
    }
}
