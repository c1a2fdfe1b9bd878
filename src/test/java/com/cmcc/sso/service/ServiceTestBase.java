package com.cmcc.sso.service;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import com.cmcc.sso.auth.KeyHandlerNative;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the SSO service as Android would, each test in a fresh process, and sends it requests. */
public abstract class ServiceTestBase {
    protected ISsoService service;

    @Before
    public void startService() throws Exception {
        // a new process loads the native library afresh for its own key directory
        Field libVersion = KeyHandlerNative.class.getDeclaredField("libVersion");
        libVersion.setAccessible(true);
        libVersion.set(null, null);
        SsoService sso = Robolectric.buildService(SsoService.class).create().get();
        service = ISsoService.Stub.asInterface(sso.onBind(null));
    }

    protected static Bundle command(int commandId, String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putInt("commandid", commandId);
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }

    /** Sends the request and waits for its result, running the main looper meanwhile. */
    protected Bundle send(Bundle request) throws Exception {
        BlockingQueue<Bundle> results = new ArrayBlockingQueue<Bundle>(4);
        service.getToken(request, new IPCCallback.Stub() {
            @Override
            public void callback(Bundle result) {
                results.add(result);
            }
        });
        long deadline = System.currentTimeMillis() + 30000;
        Bundle result;
        while ((result = results.poll(10, TimeUnit.MILLISECONDS)) == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no result", System.currentTimeMillis() < deadline);
        }
        return result;
    }
}
