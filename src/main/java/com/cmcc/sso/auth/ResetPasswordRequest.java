/*
 * Sends a password reset to the user-management URL with type "RP". It carries the msisdn and the
 * new password encrypted in the constructor, plus validcode and cert only when they are non-empty.
 * The reply goes to handleUserManageResult, and checkResponse always returns false.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.endpoint.EndpointConfig;
import com.cmcc.sso.util.AccountStore;

import java.util.Map;

public final class ResetPasswordRequest extends AuthBase {
    private String encryptedPassword;
    private String cert;
    private String msisdn;
    private String validCode;

    public ResetPasswordRequest(final Context context, final String msisdn, final String password, final String validCode, final String cert, final String sourceId) {
        super(context, "RP", EndpointConfig.getUserManageUrl(context), "UserManage", sourceId);
        this.msisdn = msisdn;
        this.encryptedPassword = AccountStore.getInstance(this.context).encrypt(password);
        this.validCode = validCode;
        this.cert = cert;
    }

    @Override
    protected final void handleResponse(final Map map) {
        this.handleUserManageResult(map);
    }

    @Override
    protected final void putRequestParams() {
        this.params.put("msisdn", this.msisdn);
        this.params.put("encpasswd", this.encryptedPassword);
        // Null or empty optional values are left out of the request rather than sent blank.
        if (!TextUtils.isEmpty(this.validCode)) {
            this.params.put("validcode", this.validCode);
        }
        if (!TextUtils.isEmpty(this.cert)) {
            this.params.put("cert", this.cert);
        }
    }

    @Override
    protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac) {
        // Always false, whatever the server sent.
        return false;
    }
}
