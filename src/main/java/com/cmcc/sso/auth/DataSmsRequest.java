/*
 * Logs in over the data-SMS channel. The request makes one random rand, sends it by data SMS on
 * the chosen SIM and then over HTTP as type HS, and checks the login reply in native code against
 * that same rand, which keeps the derived key. send(listener, simNo) is the entry point; the
 * inherited send runs only after the SMS was accepted.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.endpoint.EndpointConfig;
import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;

import java.security.SecureRandom;
import java.util.Map;

/**
 * SMS handshake on a chosen SIM of a dual-SIM phone: rand goes by data SMS on that SIM, then over
 * HTTP, and native code checks the reply against it.
 */
public final class DataSmsRequest extends AuthBase {
    private String isSipApp;
    private String rand;

    public DataSmsRequest(final Context context, final String isSipApp, final String sourceId) {
        super(context, "HS", sourceId);
        this.isSipApp = isSipApp;
        // Hashes the time, the device id and a secure random long once per request, so the SMS and
        // the HTTP parameters carry the same value.
        this.rand = HashUtil.hash(Long.toString(System.currentTimeMillis()) + GbaHelper.getDeviceId(context)
                + new SecureRandom().nextLong());
    }

    /** Sends rand on SIM simNo (1 or 2), then the request; 102208 when the SMS can't go. */
    public final void send(final ResultListener listener, final int simNo) {
        final byte[] bytes = this.rand.getBytes();
        // Frame layout: one leading byte of value 48, then the rand's bytes, then the first 20
        // bytes of the fixed tag, so its length is 21 plus the rand's length.
        final byte[] data = new byte[21 + bytes.length];
        data[0] = 48;
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        System.arraycopy("[示例统一认证]".getBytes(), 0, data, 1 + bytes.length, 20);
        // simNo is 1-based while the dual-SIM manager takes a 0-based index, so SIM 2 is sent as
        // index 1.
        boolean sent = GbaHelper.getDualsimManager(this.context).sendDataMessage(
                EndpointConfig.getServiceCode(this.context), null, (short) 2000, data, null, null, simNo - 1);
        if (!sent) {
            LogUtil.error("send data message on sim " + simNo + " failed.");
            final Bundle bundle = new Bundle();
            bundle.putInt("resultCode", 102208);
            listener.onResult(bundle);
            return;
        }
        super.send(listener);
    }

    @Override
    protected final void putRequestParams() {
        this.params.put("rand", this.rand);
        this.params.put("encckek", AccountStore.getInstance(this.context).encrypt(this.rand));
        this.params.put("isSipApp", this.isSipApp);
    }

    @Override
    protected final void handleResponse(final Map map) {
        this.handleAuthResult(map);
    }

    @Override
    protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac) {
        // An empty nonce fails verification, which handleAuthResult reports as 102224.
        if (TextUtils.isEmpty(nonce)) {
            LogUtil.info("nonce is null");
            return false;
        }
        return KeyHandlerNative.verifyLoginAndSaveKs(this.context, account, nonce, this.rand, ksLifetime, btid, sqn, authData, mac);
    }
}
