/*
 * Runs an SMS handshake of type "HS". Before the HTTP request, it sends a data SMS carrying a
 * random value to the configured service code. The same value goes into the request both plain and
 * encrypted, and it is later given to KeyHandlerNative as the client random when the server reply
 * is verified. If the SMS cannot be sent, the callback gets 102208 and no HTTP request is made.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.endpoint.EndpointConfig;
import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;

import java.security.SecureRandom;
import java.util.Map;

public final class SmsHandshakeRequest extends AuthBase {
    private String isSipApp;
    private String rand;

    public SmsHandshakeRequest(final Context context, final String isSipApp, final String sourceId) {
        super(context, "HS", sourceId);
        this.isSipApp = isSipApp;
        // Hashes the time, the device id and 64 random hex characters; the value stays fixed per
        // instance so the SMS, the request and the check all match.
        this.rand = HashUtil.hash(Long.toString(System.currentTimeMillis()) + GbaHelper.getDeviceId(context) + randomSeed());
    }

    private static String randomSeed() {
        final byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        final StringBuilder sb = new StringBuilder();
        for (final byte b : seed) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private boolean sendSmsData() {
        boolean sent;
        try {
            LogUtil.info(" smshttp sendDataSMS, " + Thread.currentThread().getName());
            final SmsManager smsManager = SmsManager.getDefault();
            final byte[] bytes = this.rand.getBytes();
            // Payload: one fixed leading byte, the rand bytes from index 1, then the first 20
            // bytes of a fixed string in the default charset, for 21 + rand length bytes in all.
            final byte[] data = new byte[21 + bytes.length];
            data[0] = 48;
            System.arraycopy(bytes, 0, data, 1, bytes.length);
            System.arraycopy("[示例统一认证]".getBytes(), 0, data, 1 + bytes.length, 20);
            final String serviceCode = EndpointConfig.getServiceCode(this.context);
            // Port 2000 with no sent or delivery intents, so true only means this call did not
            // throw.
            smsManager.sendDataMessage(serviceCode, null, (short) 2000, data, null, null);
            LogUtil.info("des address :" + serviceCode + ", data content:" + new String(data));
            sent = true;
        }
        catch (Exception ex) {
            LogUtil.error("send data message failed, privilidge is not granted.");
            sent = false;
        }
        return sent;
    }

    @Override
    public final void send(final ResultListener callback) {
        // A null callback is allowed; the failure is then dropped silently.
        if (!this.sendSmsData()) {
            if (callback != null) {
                final Bundle bundle = new Bundle();
                bundle.putInt("resultCode", 102208);
                callback.onResult(bundle);
            }
            return;
        }
        super.send(callback);
    }

    @Override
    protected final void handleResponse(final Map map) {
        this.handleAuthResult(map);
    }

    @Override
    protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac) {
        if (TextUtils.isEmpty(nonce)) {
            LogUtil.info("nonce is null");
            return false;
        }
        // Unlike the password flow, no ha1 is derived; the server nonce and this instance's rand
        // go straight to verification.
        return KeyHandlerNative.verifyLoginAndSaveKs(this.context, account, nonce, this.rand, ksLifetime, btid, sqn, authData, mac);
    }

    @Override
    protected final void putRequestParams() {
        this.params.put("rand", this.rand);
        this.params.put("encckek", AccountStore.getInstance(this.context).encrypt(this.rand));
        this.params.put("isSipApp", this.isSipApp);
    }
}
