package com.cmcc.proxy;

/**
 * The binder side of the callback that the GBA proxy calls with its events.
 */
public abstract class RemoteCallbackStub extends IGBAServiceCallback.Stub {
}
