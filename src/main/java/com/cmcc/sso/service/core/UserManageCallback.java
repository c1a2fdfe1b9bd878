package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultListener;

/**
 * Reports a user-management request (register, reset or change password, SMS code): the
 * platform's success as 102000, any other code as it is.
 */
final class UserManageCallback implements ResultListener {

    private BusinessThread businessThread;

    UserManageCallback(BusinessThread bt) {
        this.businessThread = bt;
    }

    @Override
    public final void onResult(Bundle result) {
        int resultCode = result.getInt("resultCode");
        // Only 103000 is mapped. Every other code passes through unchanged.
        businessThread.sendResult(103000 == resultCode ? 102000 : resultCode, null, 0L);
    }
}
