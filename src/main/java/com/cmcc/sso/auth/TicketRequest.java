/*
 * Queries the lifetime-sync URL with type "LT", sending the BTID and sqn that AuthUtils reads from
 * the stored record for this passid. The reply's resultCode is parsed and handed to complete; a
 * reply without one completes with 102222.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.endpoint.EndpointConfig;
import com.cmcc.sso.util.LogUtil;

import java.util.Map;

public final class TicketRequest extends AuthBase {
    private String passId = null;

    public TicketRequest(Context ctx, String passid, String sourceId) {
        super(ctx, "LT", EndpointConfig.getSynLifeTimeUrl(ctx), "query", sourceId);
        this.passId = passid;
    }

    @Override
    protected final void putRequestParams() {
        // A null or empty passid reads the shared fallback record used by the master account.
        params.put("btid", AuthUtils.readBtid(this.context, null, this.passId));
        params.put("sqn", AuthUtils.readSqn(this.context, null, this.passId));
    }

    @Override
    protected final void handleResponse(Map map) {
        if (!map.containsKey("resultCode")) {
            this.complete(102222);
            return;
        }
        // The code arrives as a string in the map and is parsed before use.
        int resultCode = Integer.parseInt((String) map.get("resultCode"));
        LogUtil.info("resultCode=" + resultCode);
        this.complete(resultCode);
    }

    @Override
    protected final boolean checkResponse(String account, String nonce, long ksLifetime, String btid, long sqn, String authData, String mac) {
        return false;
    }
}
