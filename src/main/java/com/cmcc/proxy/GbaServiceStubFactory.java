package com.cmcc.proxy;

import android.os.IBinder;

/**
 * Turns the GBA proxy's binder into its interface.
 */
final class GbaServiceStubFactory {

    static IGBAService asInterface(IBinder binder) {
        return IGBAService.Stub.asInterface(binder);
    }
}
