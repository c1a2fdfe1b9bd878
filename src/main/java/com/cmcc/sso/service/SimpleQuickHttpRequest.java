package com.cmcc.sso.service;

import android.os.Bundle;

/**
 * A request served in-process, without binding the service: its result comes back through
 * Callback.
 */
public final class SimpleQuickHttpRequest {

    /**
     * Takes the result bundle of a request served without binding.
     */
    public interface Callback {
        void callback(Bundle result);
    }
}
