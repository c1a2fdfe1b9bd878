/*
 * Runs a three-step exchange with the bound GBA service through one Binder callback object:
 * onRemoteEvent gets each step's outcome, tagged by type, and starts the next step on
 * GbaServiceManager.service, passing itself as the callback again. Type 1 sends the bundled client
 * certificate with the NAF id, type 2 hashes the decoded challenge and sends it back, and type 3
 * splits the reply into the two values handed to the listener. A code other than 0x1f, an empty
 * payload or a failure reading the certificate ends the flow with GbaHelper.buildResult(false,
 * null, null).
 */
package com.cmcc.proxy;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.sso.loader.AssetLoader;
import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.HashUtil;
import com.cmcc.sso.util.LogUtil;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public final class GbaProxyCallback extends IGBAServiceCallback.Stub
{
    /**
     * When false, every event is logged and dropped, so the listener gets no result at all, not
     * even a failure.
     */
    private boolean callbackEnabled = true;
    private GbaCallback listener = null;
    /**
     * Used only in step 2, to reach AccountStore for decoding the challenge.
     */
    private Context context=null;

    public GbaProxyCallback(final Context context,final GbaCallback callback)
    {
    	this.context=context;
        this.listener = callback;
    }

    public final void setCallbackEnabled(final boolean enabled)
    {
        this.callbackEnabled = enabled;
    }

    public final boolean isCallbackEnabled()
    {
        return this.callbackEnabled;
    }

    @Override
    public final void onRemoteEvent(final int type, final int errorCode, final byte[] data)
        throws RemoteException {
        LogUtil.debug(GbaMessages.describe(type, errorCode));
        if (!callbackEnabled) {
            LogUtil.error("accept call back is not set, refuse gba proxy callback...");
            return;
        }
        switch (type) {
			case 1:
				if (errorCode != 0x1f)
				{
					LogUtil.error("gba initialize error, errorCode: " + errorCode);
					listener.onResult(GbaHelper.buildResult(false, null, null));
				} else
				{
					// The certificate is read from the asset on each type-1 event;
					// try-with-resources closes the stream even when requestKs_NAF throws, and
					// that throw lands in the same failure branch.
					try (InputStream certStream = AssetLoader.openAsset("clientCert.crt"))
					{
						CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
						Certificate certificate = certificatefactory.generateCertificate(certStream);
						// Passing this keeps one object as the callback, so the reply is handled
						// by the type-2 branch below.
						GbaServiceManager.service.requestKs_NAF(GbaMessages.getNafId(), certificate.getEncoded(), this);
					}
					catch (Exception exception)
					{
						LogUtil.error("open public-cert failed, callback...!");
						listener.onResult(GbaHelper.buildResult(false, null, null));
					}
				}
				return;
			case 2:
				if (errorCode == 0x1f && data != null)
				{
					// The payload is decoded with the platform default charset before AccountStore
					// sees it.
					String srcData = new String(data);
					String challengeCode = AccountStore.getInstance(context).decodeChallenge(srcData);
					LogUtil.debug("chanllege code from gba proxy is: " + challengeCode);
					if (challengeCode == null || challengeCode.length() == 0)  {
						LogUtil.error("requestKs_NAF() return error: challenge code empty, callback...");
						listener.onResult(GbaHelper.buildResult(false, null, null));
					} else
					{
						// A fixed suffix is appended before hashing, so changing it changes the
						// value sent to respondChall.
						challengeCode = challengeCode + "CHALLENGE_SALT_PLACEHOLDER";
						GbaServiceManager.service.respondChall(HashUtil.hash(challengeCode), this);
					}
				} else
				{
					LogUtil.error("requestKs_Naf error, errorCode: " + errorCode + ", callback...");
					listener.onResult(GbaHelper.buildResult(false, null, null));
				}
				return;
			case 3:
				if (errorCode == 0x1f)
				{
					if (data == null || data.length == 0)
					{
						LogUtil.debug("respondChall NAF_ks is empty, callback...!");
						listener.onResult(GbaHelper.buildResult(false, null, null));
					} else
					{
						String dstData = new String(data);
						LogUtil.debug("respondChall chanllege SUCCEEDED!");
						// The reply holds two comma-separated values: parts[0] is the key logged
						// as KS_NAF and parts[1] the BTID, and the listener receives them as
						// (true, btid, key).
						String[] parts = dstData.split(",");
						// The key itself is masked in the log; only the BTID is printed.
						LogUtil.debug("++++ KS_NAF: ***");
						LogUtil.debug("++++ BTID: " + parts[1]);
						LogUtil.debug("get ks_naf and btid succeed");
						listener.onResult(GbaHelper.buildResult(true, parts[1], parts[0]));
					}
				} else
				{
					LogUtil.debug("respondChall error, errorCode: " + errorCode + ", callback...");
					listener.onResult(GbaHelper.buildResult(false, null, null));
				}
				return;
			// Other event types are ignored without notifying the listener.
			default:
				return;
		}
     }
}
