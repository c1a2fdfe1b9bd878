package com.cmcc.sso.service;

import android.os.Bundle;

/**
 * What the engine offers the service that hosts it.
 */
public interface SsoServiceDao {
    void addPacket(Bundle bundle, IPCCallback callback);

    /**
     * For in-process requests, whose result comes through SimpleQuickHttpRequest.Callback.
     */
    void addSimplePacket(Bundle bundle, SimpleQuickHttpRequest.Callback callback);

    void cancelThread();
}
