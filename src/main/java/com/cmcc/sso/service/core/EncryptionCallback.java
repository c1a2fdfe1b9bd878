/*
 * Maps the platform's 103000 success to 102000 for the requester, after copying the result's
 * "encdata" into the BusinessThread's shared bundle. Any other code is passed on unchanged and
 * without data.
 */
package com.cmcc.sso.service.core;

import android.os.Bundle;

import com.cmcc.sso.auth.ResultListener;

/**
 * Reports the encryption request: on success its "encdata" with 102000.
 */
final class EncryptionCallback implements ResultListener {

    private BusinessThread businessThread;

    EncryptionCallback(BusinessThread bt) {
        this.businessThread = bt;
    }

    @Override
    public final void onResult(Bundle result) {
        int resultCode = result.getInt("resultCode");
        if (103000 == resultCode) {
            businessThread.bundle.putString("encdata", result.getString("encdata"));
            businessThread.sendResult(102000, null, 0L);
        } else {
            businessThread.sendResult(resultCode, null, 0L);
        }
    }
}
