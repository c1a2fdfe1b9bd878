package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.util.LogUtil;

import java.util.Map;

/**
 * GBA login: the BTID from the GBA proxy is sent, and the platform's MAC is checked with the
 * Ks_NAF that the proxy derived for it.
 */
public final class GbaAuth extends AuthBase {
    /**
     * Passed to the platform as given; this class never reads it.
     */
    private String isSipApp;
    private String btid;
    private String ksNaf;

    /**
     * ksId goes to the base class. ksNaf stays here for the MAC check in checkResponse.
     */
    public GbaAuth(Context context, String isSipApp, String btid, String ksNaf, String ksId) {
        super(context, "GBA", ksId);
        this.isSipApp = isSipApp;
        this.btid = btid;
        this.ksNaf = ksNaf;
    }

    @Override
    protected final void putRequestParams() {
        params.put("BTID", btid);
        params.put("isSipApp", isSipApp);
    }

    @Override
    protected final void handleResponse(Map respParams) {
        handleAuthResult(respParams);
    }

    @Override
    protected final boolean checkResponse(String account, String nonce, long ksLifetime,
                                          String btid, long sqn, String authData, String mac) {
        // An empty nonce fails here without calling the native check.
        if (TextUtils.isEmpty(nonce)) {
            LogUtil.logWarn("nonce is null");
            return false;
        }
        return KeyHandlerNative.verifyLoginAndSaveKs(context, account, nonce, ksNaf,
                ksLifetime, btid, sqn, authData, mac);
    }
}
