package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthUtils;
import com.cmcc.sso.auth.ResultListener;

/**
 * Once the platform has ended an account's SSO state, drops the account and its key and returns
 * the accounts that remain.
 */
final class CleanSsoCallback implements ResultListener {

    private BusinessThread businessThread;
    private String passId;

    CleanSsoCallback(BusinessThread bt, String passId) {
        this.businessThread = bt;
        this.passId = passId;
    }

    @Override
    public final void onResult(Bundle result) {
        int resultCode = result.getInt("resultCode");
        // 103000 is the platform's success. Only then is the account removed, and 102000 goes out
        // with the user names that remain.
        if (103000 == resultCode) {
            AuthUtils.removeAccount(businessThread.context, passId);
            businessThread.sendResult(102000, AuthUtils.getUsername(businessThread.context), 0L);
        } else {
            // On failure the account is kept and the platform's code is passed on.
            businessThread.sendResult(resultCode, null, 0L);
        }
    }
}
