/*
 * Carries out a username-and-password login through AuthBase with type "UP". The password is
 * encrypted once in the constructor and sent together with an encrypted client nonce.
 * checkResponse hashes username, a fixed middle string and the plain password into ha1, then
 * passes that with the server nonce and the same client nonce to KeyHandlerNative, which verifies
 * the reply and saves the key.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;

import java.security.SecureRandom;
import java.util.Map;

public final class PasswordAuthRequest extends AuthBase {
    private String password;
    private String cnonce;
    private String encryptedPassword;
    private String isSipApp;

    public PasswordAuthRequest(final Context context, final String username, final String password, final String isSipApp, final String sourceId) {
        super(context, "UP", sourceId);
        this.username = username;
        this.password = password;
        this.encryptedPassword = AccountStore.getInstance(this.context).encrypt(password);
        // Fixed for the life of the instance, so checkResponse uses the same value that
        // putRequestParams encrypted and sent.
        this.cnonce = HashUtil.hash(Long.toString(System.currentTimeMillis()) + randomSeed());
        this.isSipApp = isSipApp;
    }

    private static String randomSeed() {
        final byte[] seed = new byte[32];
        // 32 random bytes become 64 hex characters; masking with 0xff keeps negative bytes at two
        // digits, e.g. -1 → "ff".
        new SecureRandom().nextBytes(seed);
        final StringBuilder sb = new StringBuilder();
        for (final byte b : seed) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    protected final void putRequestParams() {
        this.params.put("username", this.username);
        this.params.put("enccnonce", AccountStore.getInstance(this.context).encrypt(this.cnonce));
        this.params.put("encpasswd", this.encryptedPassword);
        this.params.put("isSipApp", this.isSipApp);
    }

    @Override
    protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac) {
        // An empty server nonce fails before any hashing or key saving.
        if (TextUtils.isEmpty(nonce)) {
            LogUtil.info("nonce is null");
            return false;
        }
        final String ha1 = HashUtil.hash(this.username + ":" + "auth.example" + ":" + this.password);
        LogUtil.info("result : nonce=" + nonce + ",btid=" + btid + ",mac=" + mac + ",kslifetime=" + ksLifetime + ",sqn=" + sqn);
        return KeyHandlerNative.verifyLoginAndSaveKs(this.context, account, ha1, nonce, this.cnonce, ksLifetime, btid, sqn, authData, mac);
    }

    @Override
    protected final void handleResponse(final Map map) {
        this.handleAuthResult(map);
    }
}
