/*
 * Builds and checks a key-update request that refreshes the stored key of a session first set up
 * by one of several login types. The constructor makes a fresh cnonce per instance.
 * putRequestParams sends it encrypted together with the sip flag and the existing BTID. verifyAuth
 * later uses the same cnonce to verify the reply and save the new key through KeyHandlerNative,
 * choosing the call by the authType of the original login, while checkResponse answers false.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.endpoint.EndpointConfig;
import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;

import java.security.SecureRandom;
import java.util.Map;

/**
 * ksUpdate authorization,仅与GBA、WP、HS、DUP、UP在通信中使用
 */
public final class UpdateKsAuth extends AuthBase {
    /**
     * Hashed random value made once per instance; sent encrypted and reused unchanged in
     * verifyAuth, so one instance matches one request.
     */
    private String cnonce;
    /**
     * BTID of the key being updated, sent as the BTID parameter.
     */
    private String btid;
    private String isSipApp;

    /**
     * constructor.
     *
     * @param context app's context
     * @param isSipApp sip app flag
     * @param ksId key id
     * @param btid key BTID
     */
    public UpdateKsAuth(Context context, String isSipApp, String ksId, String btid, String username) {
        // Unlike the login types, this passes an explicit update URL from EndpointConfig and the
        // header name Authorization to the base.
        super(context, "UPD_KS", EndpointConfig.getUpdateKsUrl(context), "Authorization", ksId);
        this.isSipApp = isSipApp;
        this.cnonce = HashUtil.hash(Long.toString(new SecureRandom().nextLong()));
        this.btid = btid;
        this.username = username;
    }

    @Override
    protected final void putRequestParams() {
        params.put("enccnonce", AccountStore.getInstance(context).encrypt(cnonce));
        params.put("isSipApp", isSipApp);
        params.put("BTID", btid);
    }

    @Override
    protected final void handleResponse(Map respParams) {
        handleAuthResult(respParams);
    }

    @Override
    protected final boolean verifyAuth(String account, String nonce, long ksLifetime,
                                       String btid, long sqn, String authData, String mac,
                                       String authType) {
        // An empty or null nonce fails before any key handling.
        if (TextUtils.isEmpty(nonce)) {
            LogUtil.logWarn("nonce is null");
            return false;
        }
        LogUtil.logWarn("UPDATE KS : AUTHTYPE="+authType+", nonce="+nonce
                +",btid="+btid+",mac="+mac+",kslifetime="+ksLifetime);
        // GBA, WP and HS share one path: the nine-argument call with no MAC key.
        if ("GBA".equals(authType)) {
            return KeyHandlerNative.verifyLoginAndSaveKs(context,
                    account, nonce, cnonce,
                    ksLifetime, btid, sqn, authData, mac);
        }else if("WP".equals(authType)) {
            return KeyHandlerNative.verifyLoginAndSaveKs(context,
                    account, nonce, cnonce,
                    ksLifetime, btid, sqn, authData, mac);
        }else if("HS".equals(authType)){
            return KeyHandlerNative.verifyLoginAndSaveKs(context,
                    account, nonce, cnonce,
                    ksLifetime, btid, sqn, authData, mac);
        }else if("DUP".equals(authType)){
            // DUP and UP pass a MAC key hashed from the username and a fixed suffix; unlike
            // DupAuth's login check, nothing follows the final colon, so this key does not depend
            // on a verification code.
            String macKey = HashUtil.hash(username+":idmp.chinamobile.com:");
            return KeyHandlerNative.verifyLoginAndSaveKs(context,
                    account, macKey, nonce, cnonce,
                    ksLifetime,btid, sqn, authData, mac);
        }else if("UP".equals(authType)){
            String macKey = HashUtil.hash(username+":idmp.chinamobile.com:");
            return KeyHandlerNative.verifyLoginAndSaveKs(context,
                    account, macKey, nonce, cnonce,
                    ksLifetime,btid, sqn, authData, mac);
        }
        // Any other authType, including null, fails.
        return false;
    }

    @Override
    protected final boolean checkResponse(String account, String nonce, long ksLifetime,
                                        String btid, long sqn, String authData, String mac) {
        // Returns false for every input; this class's response checks go through verifyAuth.
        return false;
    }
}
