package com.cmcc.proxy;

import com.cmcc.proxy.IGBAServiceCallback;

/** The device's GBA proxy service, bound by the action com.cmcc.proxy.action.GBAService. */
interface IGBAService {
    void initialize(IGBAServiceCallback callback);
    void requestKs_NAF(String nafId, in byte[] cert, IGBAServiceCallback callback);
    void respondChall(String response, IGBAServiceCallback callback);
}
