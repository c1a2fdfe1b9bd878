/*
 * Asks for an account's encrypted data of one business type, as type EN over the user-management
 * URL, sending the msisdn and busitype, and reports the reply's resultCode together with its
 * encdata.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.endpoint.EndpointConfig;

import java.util.Map;

/**
 * Asks the platform for an account's encrypted data of a business type; it comes back as "encdata".
 */
public final class EncryptionRequest extends AuthBase {
    private String msisdn;
    private String busiType;

    public EncryptionRequest(final Context context, final String msisdn, final String busiType, final String sourceId) {
        super(context, "EN", EndpointConfig.getUserManageUrl(context), "UserManage", sourceId);
        this.msisdn = msisdn;
        this.busiType = busiType;
    }

    @Override
    protected final void putRequestParams() {
        this.params.put("msisdn", this.msisdn);
        this.params.put("busitype", this.busiType);
    }

    @Override
    protected final void handleResponse(final Map map) {
        // Reports 102222 when the reply has no resultCode; otherwise encdata is null if the reply
        // lacks it.
        this.handleResultWith(map, "encdata");
    }

    @Override
    protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac) {
        // Not reached, since handleResultWith never verifies.
        return false;
    }
}
