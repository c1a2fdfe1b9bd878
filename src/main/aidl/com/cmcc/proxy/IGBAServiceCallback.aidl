package com.cmcc.proxy;

/** Events of the GBA proxy: 1 initialised, 2 challenge, 3 Ks_NAF and BTID; errorCode 0x1f is success. */
interface IGBAServiceCallback {
    void onRemoteEvent(int type, int errorCode, in byte[] data);
}
