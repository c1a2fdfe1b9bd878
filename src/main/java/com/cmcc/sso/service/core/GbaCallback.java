package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.GbaAuth;

/**
 * Takes the GBA proxy's result: logs in with its BTID and Ks_NAF, or goes on down the channel
 * chain when the proxy failed.
 */
final class GbaCallback implements com.cmcc.proxy.GbaCallback {

    private BusinessThread businessThread;
    private Bundle data;

    GbaCallback(BusinessThread bt, Bundle data) {
        this.businessThread = bt;
        this.data = data;
    }

    @Override
    public final void onResult(Bundle result) {
        String isSipApp = data.getString("isSipApp");
        // Both outcomes end in the same AuthCallback, so a failed proxy is handled like a failed
        // login.
        AuthCallback next = new AuthCallback(businessThread, data.getString("sourceId"), isSipApp,
                data.getString("username"), data.getString("loginChannel"));
        if (result.getBoolean("result")) {
            new GbaAuth(businessThread.context, isSipApp, result.getString("btid"), result.getString("ksnaf"),
                    businessThread.bundle.getString("appid")).send(next);
        } else {
            Bundle failed = new Bundle();
            // A proxy failure reaches AuthCallback as code 102299, without any request to the
            // platform.
            failed.putInt("resultCode", 102299);
            next.onResult(failed);
        }
    }
}
