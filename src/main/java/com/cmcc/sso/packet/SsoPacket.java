/*
 * Pairs a request bundle with one result sink: an IPCCallback for requests that come through the
 * bound service, or a SimpleQuickHttpRequest.Callback for in-process ones.
 */
package com.cmcc.sso.packet;

import android.os.Bundle;

import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.SimpleQuickHttpRequest;

/**
 * A queued request: its bundle and the callback that takes its result.
 */
public final class SsoPacket {
    private final Bundle bundle;
    /**
     * Each constructor sets only one of the two callbacks and leaves the other null, so a consumer
     * must check which one is set.
     */
    private IPCCallback callback;
    private SimpleQuickHttpRequest.Callback simpleCallback;

    public SsoPacket(Bundle bundle, IPCCallback callback) {
        this.bundle = bundle;
        this.callback = callback;
    }

    public SsoPacket(Bundle bundle, SimpleQuickHttpRequest.Callback simpleCallback) {
        this.bundle = bundle;
        this.simpleCallback = simpleCallback;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public IPCCallback getCallback() {
        return callback;
    }

    public SimpleQuickHttpRequest.Callback getSimpleCallback() {
        return simpleCallback;
    }
}
