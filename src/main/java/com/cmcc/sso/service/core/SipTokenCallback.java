/*
 * Handles the platform's answer to a SIP password query for a stored account. On 103000 it saves
 * the sqn, marks the account as last used and sends the login token with the returned password;
 * any other code goes back unchanged.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthUtils;
import com.cmcc.sso.auth.ResultListener;

/**
 * Completes a SIP app's token from a stored key: keeps the sqn and returns the token with the
 * app's SIP password.
 */
final class SipTokenCallback implements ResultListener {

    private BusinessThread businessThread;
    private String username;
    private long sqn;
    private String passId;
    private String token;
    private int simId;

    SipTokenCallback(BusinessThread bt, String username, long sqn, String passId, String token, int simId) {
        this.businessThread = bt;
        this.username = username;
        this.sqn = sqn;
        this.passId = passId;
        this.token = token;
        this.simId = simId;
    }

    @Override
    public final void onResult(Bundle result) {
        int resultCode = result.getInt("resultCode");
        if (103000 == resultCode) {
            // The sqn is stored through storeKsLifetime only after the platform confirmed, so a
            // failed query leaves the stored value as it was.
            AuthUtils.storeKsLifetime(businessThread.context, username, sqn);
            AuthUtils.setLastUsername(businessThread.context, username);
            businessThread.sendLoginToken(username, result.getString("password"), passId, token, simId);
        } else {
            businessThread.sendResult(resultCode, null, 0L);
        }
    }
}
