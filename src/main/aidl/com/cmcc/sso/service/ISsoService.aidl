package com.cmcc.sso.service;

import android.os.Bundle;
import com.cmcc.sso.service.IPCCallback;

/** The SSO service: queues a request bundle; its result comes back through the callback. */
interface ISsoService {
    void getToken(in Bundle request, IPCCallback callback);
}
