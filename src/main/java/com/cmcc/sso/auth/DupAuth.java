package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;

import java.security.SecureRandom;
import java.util.Map;

/**
 * DUP authorization
 */
public final class DupAuth extends AuthBase {
    /**
     * Cleartext account verification; it is sent in putRequestParams and also salts the MAC key in
     * checkResponse, so both must see the same value.
     */
    private String verificationCode;
    private String cnonce;
    private String isSipApp;

    /**
     * constructor.
     *
     * @param context          app's context
     * @param username         cmcc account name
     * @param verificationcode cmcc account verification
     * @param isSipApp         sip app flag
     * @param ksId             key id
     */
    public DupAuth(Context context, String username, String verificationcode, String isSipApp, String ksId) {
        super(context, "DUP", ksId);
        this.username = username;
        this.verificationCode = verificationcode;
        this.isSipApp = isSipApp;
        // Fresh per instance from a SecureRandom long, then hashed; the same cnonce is sent
        // encrypted and later fed to the native check, so it must not change between the two.
        this.cnonce = HashUtil.hash(Long.toString(new SecureRandom().nextLong()));
    }

    @Override
    protected final void putRequestParams() {
        params.put("username", username);
        params.put("verificationcode", verificationCode);
        // The cnonce goes out only in encrypted form under the key "enccnonce".
        params.put("enccnonce", AccountStore.getInstance(context).encrypt(cnonce));
        params.put("isSipApp", isSipApp);
    }

    @Override
    protected final void handleResponse(Map respParams) {
        handleAuthResult(respParams);
    }

    @Override
    protected final boolean checkResponse(String account,
                                        String nonce,
                                        long ksLifetime, String btid,
                                        long sqn, String authData, String mac) {
        // An empty or null nonce fails verification without calling native code.
        if (TextUtils.isEmpty(nonce)) {
            LogUtil.logWarn("nonce is null");
            return false;
        }
        // MAC key is the hash of "username:idmp.chinamobile.com:verificationCode"; changing the
        // separator or order breaks every DUP check.
        String macKey = HashUtil.hash(username+":idmp.chinamobile.com:"+verificationCode);
        LogUtil.logWarn("result : nonce="+nonce
                +",btid="+btid+",mac="+mac+",kslifetime="+ksLifetime);
        return KeyHandlerNative.verifyLoginAndSaveKs(context,
                account, macKey, nonce, cnonce,
                ksLifetime, btid, sqn, authData, mac);
    }

}
