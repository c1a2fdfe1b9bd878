package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcc.sso.endpoint.EndpointConfig;
import com.cmcc.sso.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the sign-in platform. It sends its parameters, form-encoded after its type, in the
 * header named at construction, parses the form-encoded reply into a map and hands it to
 * handleResponse; a login reply is checked by the verification hook before the account is kept.
 */
public abstract class AuthBase {
    protected final Context context;
    /**
     * Insertion order is kept, so sourceid always comes first in the form.
     */
    protected final Map<String, String> params = new LinkedHashMap<String, String>();
    protected String username;
    protected ResultListener callback;

    private final String authType;
    private final String url;
    private final String header;

    /** A login request: sent to the auth URL in the Authorization header. */
    protected AuthBase(Context context, String authType, String sourceId) {
        this(context, authType, EndpointConfig.getAuthRequestUrl(context), "Authorization", sourceId);
    }

    protected AuthBase(Context context, String authType, String url, String header, String sourceId) {
        this.context = context;
        this.authType = authType;
        this.url = url;
        this.header = header;
        params.put("sourceid", sourceId);
    }

    protected abstract void putRequestParams();

    /**
     * Keys and values are the strings from parseQueryResult.
     */
    protected abstract void handleResponse(Map map);

    /** Verifies the platform's MAC over a login reply; true keeps the derived key. */
    protected abstract boolean checkResponse(String account, String nonce, long ksLifetime, String btid,
                                             long sqn, String authData, String mac);

    /** Verification for a request whose reply names the auth type that issued the key. */
    protected boolean verifyAuth(String account, String nonce, long ksLifetime, String btid, long sqn,
                                 String authData, String mac, String authType) {
        // The default ignores authType; subclasses may override it.
        return checkResponse(account, nonce, ksLifetime, btid, sqn, authData, mac);
    }

    public void send(ResultListener listener) {
        this.callback = listener;
        putRequestParams();
        Map<String, String> reply;
        try {
            reply = exchange();
        } catch (IOException e) {
            LogUtil.error(authType + " request failed: " + e);
            complete(102102);
            return;
        }
        // Runs on the caller's thread; send returns after the listener has been called.
        handleResponse(reply);
    }

    private Map<String, String> exchange() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            // Every parameter goes in the header as "TYPE k=v&k=v", for example "CP
            // sourceid=...&msisdn=...".
            conn.setRequestProperty(header, authType + " " + encodeForm(params));
            conn.setDoOutput(true);
            // The body is sent empty.
            conn.getOutputStream().close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            return parseQueryResult(body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /** "k=v&k=v" with URL-encoded values, in the map's order. */
    public static String encodeForm(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : form.entrySet()) {
                // Null values are left out entirely: {a=1, b=null, c=2} gives "a=1&c=2". Keys are
                // not encoded.
                if (e.getValue() != null) {
                    sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** Parses "k=v&k=v" with URL-encoded values. */
    public static Map<String, String> parseQueryResult(String form) {
        Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(form)) {
            try {
                for (String pair : form.trim().split("&")) {
                    int eq = pair.indexOf('=');
                    // Pairs without '=' or with an empty key are dropped, and a repeated key keeps
                    // its last value: "a=1&=2&b&a=3" gives {a=3}.
                    if (eq > 0) {
                        map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    protected final void complete(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", resultCode);
        complete(bundle);
    }

    protected final void complete(Bundle bundle) {
        // Without a listener the result is dropped.
        if (callback != null) {
            callback.onResult(bundle);
        }
    }

    /** The reply of a user-management request carries only its result code. */
    protected final void handleUserManageResult(Map map) {
        // A missing resultCode reports 102222; a non-numeric one throws NumberFormatException.
        if (!map.containsKey("resultCode")) {
            complete(102222);
            return;
        }
        complete(Integer.parseInt((String) map.get("resultCode")));
    }

    /** A reply that carries one field besides its result code, reported under the same name. */
    protected final void handleResultWith(Map map, String field) {
        if (!map.containsKey("resultCode")) {
            complete(102222);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", Integer.parseInt((String) map.get("resultCode")));
        bundle.putString(field, (String) map.get(field));
        complete(bundle);
    }

    /**
     * A login reply: verifies the platform's MAC, which keeps the derived key, then stores the
     * account's names and BTID and reports them with the platform's sqn.
     */
    protected final void handleAuthResult(Map map) {
        if (!map.containsKey("resultCode")) {
            complete(102222);
            return;
        }
        int resultCode = Integer.parseInt((String) map.get("resultCode"));
        // Any code but 103000 is passed on unchanged and nothing is stored.
        if (103000 != resultCode) {
            complete(resultCode);
            return;
        }
        String passId = (String) map.get("passid");
        String btid = (String) map.get("btid");
        // On success kslifetime and sqn must be present and numeric, else NumberFormatException
        // propagates.
        long ksLifetime = Long.parseLong((String) map.get("kslifetime"));
        long sqn = Long.parseLong((String) map.get("sqn"));
        // A UPD_KS reply names the type that issued the key, and that type picks the channel.
        String keyType = "UPD_KS".equals(authType) ? (String) map.get("authtype") : authType;
        // A missing passid fails before verification runs; a failure reports 102224 and stores
        // nothing.
        if (TextUtils.isEmpty(passId) || !verifyAuth(passId, (String) map.get("nonce"), ksLifetime, btid, sqn,
                (String) map.get("authdata"), (String) map.get("mac"), keyType)) {
            LogUtil.error(authType + " reply failed verification");
            complete(102224);
            return;
        }
        // Unlisted types fall to "mannal", spelled as it stands.
        String channel = channelOf(keyType);
        String msisdn = (String) map.get("msisdn");
        String email = (String) map.get("email");
        AuthUtils.updateUserIds(context, passId, msisdn, email);
        // keys of the phone's own channels sit under the shared default BTID key, manual ones under the passid
        AuthUtils.saveBtid(context, null, AuthUtils.isNotManual(channel) ? null : passId, btid, sqn);
        AuthUtils.markKsTimeNow(context, passId);

        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", 103000);
        bundle.putString("username", (String) map.get("username"));
        bundle.putString("passid", passId);
        bundle.putString("msisdn", msisdn);
        bundle.putString("email", email);
        bundle.putLong("sqn", sqn);
        bundle.putString("authntype", channel);
        // The password is passed on from the reply.
        bundle.putString("password", (String) map.get("password"));
        complete(bundle);
    }

    /** The login channel of an auth type. */
    private static String channelOf(String authType) {
        if ("GBA".equals(authType)) {
            return "gba";
        } else if ("WP".equals(authType)) {
            return "wap";
        } else if ("HS".equals(authType)) {
            return "datasms";
        }
        return "mannal";
    }
}
