/*
 * Publishes the GBA service binder into the shared static GbaServiceManager.service when the bind
 * completes, and clears it when the connection drops.
 */
package com.cmcc.proxy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cmcc.sso.util.LogUtil;

final class GbaServiceConnection implements ServiceConnection
{
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
    	LogUtil.log("ServiceConnection","GBAProxy Service is connected!");
        // Until this runs after bindService, GbaServiceManager.service stays null.
        GbaServiceManager.service = IGBAService.Stub.asInterface(binder);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
    	LogUtil.log("ServiceConnection", "onServiceDisconnected");
        // the next request binds again instead of calling the dead binder
        GbaServiceManager.service = null;
    }
}
