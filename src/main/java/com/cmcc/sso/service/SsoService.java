/*
 * Creates a BusinessThread in onCreate and keeps it as the SsoServiceDao. Each getToken call on
 * the binder is forwarded to its addPacket, and onDestroy cancels the thread.
 */
package com.cmcc.sso.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cmcc.sso.service.core.BusinessThread;

/**
 * The SSO service: starts the engine when created and hands every bound request to it.
 */
public final class SsoService extends Service {
    private SsoServiceDao dao;

    private final ISsoService.Stub binder = new ISsoService.Stub() {
        @Override
        public void getToken(Bundle request, IPCCallback callback) {
            // Returns once the request and its callback are handed to the engine; the result
            // reaches the caller later, through the callback.
            dao.addPacket(request, callback);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BusinessThread thread = new BusinessThread();
        thread.start(this);
        dao = thread;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        dao.cancelThread();
        super.onDestroy();
    }
}
