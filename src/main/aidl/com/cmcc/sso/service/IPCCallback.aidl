package com.cmcc.sso.service;

import android.os.Bundle;

/** Takes a request's result bundle back to the calling app. */
interface IPCCallback {
    void callback(in Bundle result);
}
