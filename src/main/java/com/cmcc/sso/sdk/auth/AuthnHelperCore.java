package com.cmcc.sso.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.cmcc.sso.auth.ResultListener;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.ISsoService;
import com.cmcc.sso.util.LogUtil;

/**
 * The app side: binds the SSO service for one request, passes the request bundle to it and hands
 * the result bundle to the app's listener.
 */
public class AuthnHelperCore {
    /** The action that the SSO service is bound by. */
    public static final String SERVICE_ACTION = "com.cmcc.sso.service.SsoService";

    /**
     * Must be set before getTokenByInterface runs.
     */
    ISsoService mIService;
    private final Context context;
    private ResultListener listener;
    private SsoServiceConnection connection;

    public AuthnHelperCore(Context context) {
        this.context = context;
    }

    /** Binds the service and sends the request; 102001 when the service can't be bound. */
    public void request(Bundle params, ResultListener listener) {
        // One listener and one connection per instance. A second request before the first finishes
        // replaces both.
        this.listener = listener;
        this.connection = new SsoServiceConnection(this, params);
        // setPackage limits the bind to the service in this app's own package.
        Intent intent = new Intent(SERVICE_ACTION).setPackage(context.getPackageName());
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            recallWithResultCode(102001);
        }
    }

    final void getTokenByInterface(Bundle params) {
        try {
            mIService.getToken(params, new IPCCallback.Stub() {
                @Override
                public void callback(Bundle result) {
                    // The connection's callback is disabled and the service unbound before the
                    // listener hears the result.
                    connection.disableCallback(true);
                    context.unbindService(connection);
                    listener.onResult(result);
                }
            });
        } catch (RemoteException e) {
            LogUtil.error("get token failed: " + e);
            recallWithResultCode(102001);
        }
    }

    /**
     * Reports a local failure with only resultCode in the bundle.
     */
    final void recallWithResultCode(int resultCode) {
        Bundle result = new Bundle();
        result.putInt("resultCode", resultCode);
        listener.onResult(result);
    }
}
