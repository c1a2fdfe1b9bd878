/*
 * Runs the WP login exchange. It sends an encrypted per-instance cnonce under the kek parameter
 * along with the sip flag. It checks the reply by passing that same cnonce, together with the
 * returned nonce, BTID, sequence number, auth data and MAC, to KeyHandlerNative, which verifies
 * and saves the key.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;

import java.security.SecureRandom;
import java.util.Map;

/** WP authorization*/
public final class WpAuth extends AuthBase {
    private String cnonce;
    private String isSipApp;

    /**
     * constructor.
     *
     * @param context app's context
     * @param isSipApp sip app flag
     * @param ksId key id
     */
    public WpAuth(Context context, String isSipApp, String ksId) {
        super(context, "WP", ksId);
        this.isSipApp = isSipApp;
        // Per-instance cnonce; it is sent encrypted as "kek" and reused unchanged in checkResponse.
        this.cnonce = HashUtil.hash(Long.toString(new SecureRandom().nextLong()));
    }

    @Override
    protected final void putRequestParams() {
        // The server receives only the account store's encrypted form of cnonce, under the name
        // kek.
        params.put("kek", AccountStore.getInstance(context).encrypt(cnonce));
        params.put("isSipApp", isSipApp);
    }

    @Override
    protected final void handleResponse(Map respParams) {
        handleAuthResult(respParams);
    }

    @Override
    protected final boolean checkResponse(String account,String nonce,long ksLifetime,
                                        String btid, long sqn, String authData, String mac) {
        // A missing nonce fails early, before the native check.
        if (TextUtils.isEmpty(nonce)) {
            LogUtil.logWarn("nonce is null");
            return false;
        }
        LogUtil.logWarn("result : nonce="+nonce
                +",btid="+btid+",mac="+mac+",kslifetime="+ksLifetime);
        // Unlike DupAuth, no MAC key is passed; this is the nine-argument overload.
        return KeyHandlerNative.verifyLoginAndSaveKs(context,
                account, nonce, cnonce, ksLifetime,
                btid, sqn, authData, mac);
    }
}
