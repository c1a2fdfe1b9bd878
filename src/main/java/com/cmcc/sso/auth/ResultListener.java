package com.cmcc.sso.auth;

import android.os.Bundle;

/**
 * Takes the result bundle of a platform request.
 */
public interface ResultListener {
    /**
     * result holds the int "resultCode" that the callbacks read.
     */
    void onResult(Bundle result);
}
