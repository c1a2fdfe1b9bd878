/*
 * Stand-in for the device's GBA proxy service (another app on a phone, bound by the action
 * com.cmcc.proxy.action.GBAService). It answers initialise, requestKs_NAF with an encrypted
 * challenge, and respondChall, when the digest of that challenge is right, with
 * "<Ks_NAF>,<BTID>" from the operator's bootstrapping function, which the platform stand-in
 * plays. A silent one never answers. It is not a GBA implementation.
 */
package com.cmcc.sso.stubs;

import com.cmcc.proxy.IGBAService;
import com.cmcc.proxy.IGBAServiceCallback;
import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.HashUtil;

import android.os.RemoteException;

import java.security.SecureRandom;

public final class GbaProxyService extends IGBAService.Stub {
    private static final int OK = 0x1f;
    private static final int FAILED = 0x10;

    private final PlatformServer bsf;
    private final String msisdn;
    private final boolean silent;
    private String challenge;

    public GbaProxyService(PlatformServer bsf, String msisdn, boolean silent) {
        this.bsf = bsf;
        this.msisdn = msisdn;
        this.silent = silent;
    }

    @Override
    public void initialize(IGBAServiceCallback callback) throws RemoteException {
        if (!silent) {
            callback.onRemoteEvent(1, OK, null);
        }
    }

    @Override
    public void requestKs_NAF(String nafId, byte[] cert, IGBAServiceCallback callback) throws RemoteException {
        if (nafId == null || cert == null || cert.length == 0) {
            callback.onRemoteEvent(2, FAILED, null);
            return;
        }
        byte[] rand = new byte[16];
        new SecureRandom().nextBytes(rand);
        challenge = HashUtil.hex(rand);
        callback.onRemoteEvent(2, OK, AccountStore.getInstance(null).encrypt(challenge).getBytes());
    }

    @Override
    public void respondChall(String response, IGBAServiceCallback callback) throws RemoteException {
        if (challenge == null || !HashUtil.hash(challenge + "CHALLENGE_SALT_PLACEHOLDER").equals(response)) {
            callback.onRemoteEvent(3, FAILED, null);
            return;
        }
        // Ks_NAF here is a fresh random value, and nafId is only checked for null; in GBA it is
        // derived from Ks and the NAF's identity.
        String[] keys = bsf.bootstrap(msisdn);
        callback.onRemoteEvent(3, OK, (keys[1] + "," + keys[0]).getBytes());
    }
}
