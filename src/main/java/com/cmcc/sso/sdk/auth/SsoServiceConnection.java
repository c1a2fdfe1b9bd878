/*
 * Connects the SDK's auth core to the remote SSO service through its binder interface. When the
 * connection comes up, the interface is stored in core.mIService and the saved params Bundle goes
 * to core.getTokenByInterface. A disconnect reports 102001 through core.recallWithResultCode
 * unless callbacks have been switched off.
 */
package com.cmcc.sso.sdk.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.cmcc.sso.util.LogUtil;
import com.cmcc.sso.service.ISsoService;

final class SsoServiceConnection implements ServiceConnection {

    private AuthnHelperCore core;
    private Bundle params = null;
    private boolean callbackEnabled = true;

    public SsoServiceConnection(AuthnHelperCore core, Bundle params) {
        this.core = core;
        this.params = params;
    }

    /** Stops the disconnect callback from reporting an error. */
    public final void disableCallback(boolean disable) {
        this.callbackEnabled = false;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The interface is stored on the core before the null check, so a null result also clears
        // core.mIService, and no token request is made.
        if ((this.core.mIService = ISsoService.Stub.asInterface(service)) == null) {
            LogUtil.debug("com.cmcc.sso.service.SsoService get token, mIService = null.");
        } else {
            this.core.getTokenByInterface(this.params);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    	// callbackEnabled starts true, and nothing in this class sets it back once disableCallback
    	// has cleared it.
    	if(callbackEnabled){
    		core.recallWithResultCode(102001);
    	}
    }
}
