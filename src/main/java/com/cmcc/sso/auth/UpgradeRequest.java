/*
 * Asks the upgrade-query URL about a newer version, sending the current version, the device arch
 * and "android". On 103000 it checks the signature of upgrade_info with AccountStore, stores the
 * info and completes with a bundle holding 102000 and the version fields. Other outcomes complete
 * with a bare code: 102222 when resultCode is missing, the server's own code when it is not
 * 103000, and 102299 for a bad signature, an empty filedir or invalid JSON.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.endpoint.EndpointConfig;
import com.cmcc.sso.endpoint.StorageDirs;
import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.LogUtil;
import com.cmcc.sso.util.SpStore;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeRequest extends AuthBase {

    public UpgradeRequest(final Context context, final String sourceId) {
        super(context, "NV", EndpointConfig.getQueryUpgradeUrl(context), "query", sourceId);
    }


    @Override
    protected final void putRequestParams() {
        this.params.put("curVersion", StorageDirs.getVersion());
        this.params.put("devArch", GbaHelper.getDeviceArch());
        this.params.put("os", "android");
    }

    @Override
    protected final boolean checkResponse(final String account, final String nonce, final long ksLifetime, final String btid, final long sqn, final String authData, final String mac) {
        return false;
    }

    @Override
    protected final void handleResponse(final Map map) {
        if (!map.containsKey("resultCode")) {
            this.complete(102222);
            return;
        }
        final int resultCode = Integer.parseInt((String)map.get("resultCode"));
        LogUtil.info("resultCode=" + resultCode);
        if (103000 != resultCode) {
            this.complete(resultCode);
            return;
        }
        final String upgradeInfo = (String)map.get("upgrade_info");
        final String signature = (String)map.get("upgrade_signature");
        final AccountStore store = AccountStore.getInstance(this.context);
        // The signature is checked over the raw upgrade_info bytes before anything is stored or
        // parsed.
        if (!store.verify(upgradeInfo.getBytes(), signature)) {
            this.complete(102299);
            return;
        }
        // Saved before parsing, so a signed but unparsable value stays stored even though the
        // request completes with 102299.
        SpStore.putString(this.context, "upgrade_info", upgradeInfo);
        final Bundle bundle = new Bundle();
        try {
            final JSONObject jsonObject = new JSONObject(upgradeInfo);
            // filedir is decrypted and then encrypted again, and the bundle carries this
            // re-encrypted form. An empty result ends with 102299.
            final String fileDir = store.encrypt(store.decrypt(jsonObject.optString("filedir")));
            if (TextUtils.isEmpty(fileDir)) {
                this.complete(102299);
                return;
            }
            bundle.putInt("resultCode", 102000);
            bundle.putString("new_version", jsonObject.optString("new_version"));
            // new_url alone is handed out decrypted; version, hash and timestamp pass through as
            // stored.
            bundle.putString("new_url", store.decrypt(jsonObject.optString("new_url")));
            bundle.putString("new_hash", jsonObject.optString("new_hash"));
            bundle.putString("timestamp", jsonObject.optString("timestamp"));
            bundle.putString("filedir", fileDir);
        }
        catch (JSONException ex) {
            this.complete(102299);
            return;
        }
        this.complete(bundle);
    }
}
