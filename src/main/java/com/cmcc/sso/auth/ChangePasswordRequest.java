/*
 * Sends a change-password request, type CP, to the user-management URL in the UserManage header,
 * carrying the msisdn and both passwords encrypted through AccountStore; only the reply's result
 * code is reported.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.endpoint.EndpointConfig;
import com.cmcc.sso.util.AccountStore;

import java.util.Map;

/**
 * Changes an account's password; the platform checks the old one.
 */
public final class ChangePasswordRequest extends AuthBase {
    private String msisdn;
    private String encryptedPassword;
    private String encryptedNewPassword;

    public ChangePasswordRequest(final Context context, final String msisdn, final String password, final String newPassword, final String sourceId) {
        super(context, "CP", EndpointConfig.getUserManageUrl(context), "UserManage", sourceId);
        this.msisdn = msisdn;
        // Both passwords are encrypted at construction, so the request keeps only their encrypted
        // forms.
        this.encryptedPassword = AccountStore.getInstance(this.context).encrypt(password);
        this.encryptedNewPassword = AccountStore.getInstance(this.context).encrypt(newPassword);
    }

    @Override
    protected final void putRequestParams() {
        this.params.put("msisdn", this.msisdn);
        this.params.put("encpasswd", this.encryptedPassword);
        this.params.put("encnewpasswd", this.encryptedNewPassword);
    }

    @Override
    protected final void handleResponse(final Map map) {
        // Reports the reply's resultCode, or 102222 when the reply has none.
        this.handleUserManageResult(map);
    }

    @Override
    protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac) {
        // Not reached for this request, since handleUserManageResult never calls verifyAuth.
        return false;
    }
}
