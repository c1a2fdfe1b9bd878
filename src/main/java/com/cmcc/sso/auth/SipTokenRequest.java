/*
 * Builds the platform query for a SIP app's password. The base class gets the "SIP" type, the
 * query-password URL and the "query" action, this class adds the msisdn, and the base class
 * handles the response map under the key "password".
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.endpoint.EndpointConfig;

import java.util.Map;

/**
 * Queries a SIP app's password for a signed-in account; it comes back as "password".
 */
public final class SipTokenRequest extends AuthBase {
    private String msisdn;

    public SipTokenRequest(final Context context, final String msisdn, final String sourceId) {
        super(context, "SIP", EndpointConfig.getQueryAppPsdUrl(context), "query", sourceId);
        this.msisdn = msisdn;
    }

    @Override
    protected final void putRequestParams() {
        this.params.put("msisdn", this.msisdn);
    }

    @Override
    protected final void handleResponse(final Map map) {
        this.handleResultWith(map, "password");
    }

    @Override
    protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac) {
        // Returns false for any arguments, so no nonce or MAC is checked.
        return false;
    }
}
