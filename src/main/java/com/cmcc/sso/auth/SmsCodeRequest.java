/*
 * Builds the "SC" user-management request that has the platform send an SMS code. The base class
 * gets the user-management URL and the "UserManage" action, putRequestParams adds the number, the
 * business type and an optional code, and the response goes to the base class's user-management
 * handler.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.endpoint.EndpointConfig;

import java.util.Map;

/**
 * Asks the platform to send an SMS verification code to a number for a business type.
 */
public final class SmsCodeRequest extends AuthBase {
    private String msisdn;
    private String validCode;
    private String busiType;

    public SmsCodeRequest(final Context context, final String msisdn, final String validCode, final String busiType, final String sourceId) {
        super(context, "SC", EndpointConfig.getUserManageUrl(context), "UserManage", sourceId);
        this.msisdn = msisdn;
        this.validCode = validCode;
        this.busiType = busiType;
    }

    @Override
    protected final void putRequestParams() {
        this.params.put("msisdn", this.msisdn);
        this.params.put("busitype", this.busiType);
        // The code is sent only when it is given, so a null or empty validCode leaves the
        // "validcode" key out of params entirely.
        if (!TextUtils.isEmpty(this.validCode)) {
            this.params.put("validcode", this.validCode);
        }
    }

    @Override
    protected final void handleResponse(final Map map) {
        this.handleUserManageResult(map);
    }

    @Override
    protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac) {
        return false;
    }
}
