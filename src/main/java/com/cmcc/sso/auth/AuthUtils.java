/*
 * Keeps per-account login state in SpStore preferences and picks a login method for the current
 * network. Three stored values work together. "username" holds a JSON array of account entries
 * (username, passid, isMasterPhone, simId, logintype). "userids" holds entries linking each passid
 * to an msisdn and an email. Per-passid keys hold BTID records and key lifetimes. findPassId
 * resolves a passid, msisdn or email to a passid, and the BTID and lifetime helpers key their
 * records through it, so an account must be in "userids" before its name reaches its records.
 * Account lookups drop any entry whose key file KeyHandlerNative no longer finds, and they write
 * the shortened array back as a side effect.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.proxy.GbaServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthUtils {

    /**
     * A process-wide switch read only by getLoginType. disableGba clears it and enableGba sets it
     * again.
     */
    private static boolean gbaEnabled = true;

    public static long getLastUpdateKsTime(Context ctx, String uname) {
        // Returns -1 until markKsTimeNow has run for this exact uname. The key uses the raw name,
        // not its passid, so logins by msisdn and by email keep separate timestamps.
        return com.cmcc.sso.util.SpStore.getLong(ctx, "lastUpdateKsTime" + uname, -1L);
    }

    // disabled, wap, gba, datasms, mannal
    public static String getLoginType(Context ctx) {
        // A local code: 1 means no usable network, 2 a usable network that is not wap, and 3 a
        // mobile network with extra info on a wap APN.
        int type = 1; // disable
        NetworkInfo nw = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).
                getActiveNetworkInfo();

        if (nw != null && nw.isAvailable()) {
            if (nw.getType() == ConnectivityManager.TYPE_MOBILE && !TextUtils.isEmpty(nw.getExtraInfo())
                    && (new com.cmcc.sso.util.SimInfo(ctx)).isWapApn()) {
                // wap
                type = 3;
            } else {
                // available, not wap
                type = 2;
            }
        }

        String ret;
        // Without a network the method returns before any bind is tried. With any usable network,
        // a successful GBA bind wins over wap and SMS. Otherwise the bind is released and the
        // choice falls to wap, then datasms, then mannal. Example: wifi up, gba disabled, SIM
        // ready with a slot → type 2, bind skipped, "datasms".
        if (1 == type) {
            com.cmcc.sso.util.LogUtil.info("network disabled.");
            ret = "disabled";
        } else if (gbaEnabled && GbaServiceManager.bind(ctx)) {
            com.cmcc.sso.util.LogUtil.info("gba type.");
            ret = "gba";
        } else {
            // unbind
            GbaServiceManager.unbind(ctx);
            if (3 == type) {
                com.cmcc.sso.util.LogUtil.info("wap type.");
                ret = "wap";
            } else {
                // A ready SIM is not enough: SimInfo must also report a slot other than -1, or the
                // result is "mannal".
                boolean hasSim = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY;
                if (hasSim && (new com.cmcc.sso.util.SimInfo(ctx)).getSimSlot() != -1) {
                    com.cmcc.sso.util.LogUtil.info("smshttp type.");
                    ret = "datasms";
                } else {
                    com.cmcc.sso.util.LogUtil.info("UP type.");
                    ret = "mannal";
                }
            }
        }

        return ret;
    }

    public static boolean isNotManual(String loginType) {
        // Only the exact string "mannal" counts as manual, so null or any other type returns true.
        return !"mannal".equals(loginType);
    }

    public static void disableGba() {
        com.cmcc.sso.util.LogUtil.info("disable gba!");
        // Takes effect at the next getLoginType call; nothing already bound is released here.
        gbaEnabled = false;
    }

    public static void enableGba(Context ctx) {
        com.cmcc.sso.util.LogUtil.info("enable gba!");
        gbaEnabled = true;
        // Also unbinds, so the next getLoginType starts its bind attempt from an unbound service.
        GbaServiceManager.unbind(ctx);
    }

    public static void storeKsLifetime(Context ctx, String uname, long ksLifetime) {
        // The master account's BTID is read and saved under the shared fallback key (both names
        // null). Other accounts use their own passid key, and an unknown name gets no BTID update.
        // saveBtid skips a null BTID, so only an existing record has its lifetime rewritten.
        String passId = AuthUtils.findPassId(ctx, uname);
        if (AuthUtils.isMasterAccount(ctx, uname)) {
            // update master BTID
            AuthUtils.saveBtid(ctx, null, null, AuthUtils.readBtid(ctx, null, null), ksLifetime);
        } else if (passId != null) {
            // update this account's BTID; without a passid it has no record of its own
            AuthUtils.saveBtid(ctx, uname, null, AuthUtils.readBtid(ctx, uname, null), ksLifetime);
        }
        // The lifetime is also stored under the bare passid key, which is the key getKsLifetime
        // reads.
        com.cmcc.sso.util.SpStore.putLong(ctx, passId, ksLifetime);
    }

    public static void markKsTimeNow(Context ctx, String uname) {
        // Stores wall-clock milliseconds, which getLastUpdateKsTime returns.
        com.cmcc.sso.util.SpStore.putLong(ctx, "lastUpdateKsTime" + uname, System.currentTimeMillis());
    }

    private static String btidKey(String passId) {
        // An empty or null passid maps to one fixed fallback key, used for the master account. Any
        // other passid gets its own key, e.g. "p1" → "BTID_p1".
        return "BTID_" + (TextUtils.isEmpty(passId) ? "auto______login______accout______btid______key" : passId);
    }

    private static String readRawBtid(Context ctx, String uname, String passId) {
        // if passId is not empty, use passId to read
        return com.cmcc.sso.util.SpStore.getString(ctx, btidKey(TextUtils.isEmpty(passId)
                ? findPassId(ctx, uname) : passId), null);
    }

    public static String readBtid(Context ctx, String uname, String passId) {
        String rawBtid = readRawBtid(ctx, uname, passId);
        com.cmcc.sso.util.LogUtil.debug("read btid, uname " + uname + ", passid " + passId + ", " + rawBtid);
        // Records have the form btid + "______" + number, split at the last separator:
        // "abc______3600" → "abc". Null comes back when nothing is stored or the separator is
        // absent or at index 0.
        return (null == rawBtid || rawBtid.lastIndexOf("______") <= 0) ? null
                : rawBtid.substring(0, rawBtid.lastIndexOf("______"));
    }

    public static String readSqn(Context ctx, String uname, String passId) {
        // The record is found by passId alone, since uname is not passed on; an empty passId reads
        // the fallback key. The text after the last separator (6 characters long) is returned:
        // "abc______3600" → "3600".
        String rawBtid = readRawBtid(ctx, null, passId);
        com.cmcc.sso.util.LogUtil.debug("read sqn, uname null, passid " + passId + ", " + rawBtid);
        return (null == rawBtid || rawBtid.lastIndexOf("______") <= 0) ? null
                : rawBtid.substring(rawBtid.lastIndexOf("______") + 6);
    }

    public static void saveBtid(Context ctx, String uname, String passId, String btid, long life) {
        if (btid == null) {
            // no BTID yet: nothing to keep a lifetime with
            return;
        }
        // Uses the same key choice as readRawBtid and overwrites any earlier record. It writes the
        // lifetime as the number after the separator.
        com.cmcc.sso.util.SpStore.putString(ctx, btidKey(TextUtils.isEmpty(passId)
                ? findPassId(ctx, uname) : passId), btid + "______" + life);
    }

    public static String getUsername(Context ctx) {
        // Returns the raw JSON array text of all accounts, not a single name.
        return com.cmcc.sso.util.SpStore.getString(ctx, "username", null);
    }

    public static void updateUserInfo(Context ctx, String username, String passid, boolean isMaster, int simId, String loginType) {

        try {
            // Presence is tested by a substring search for the quoted "username" pair. Found names
            // are updated in place; new names are appended. For a master login, every entry with
            // another username then loses its master flag. A JSONException is printed and stops
            // the method, possibly after the first write.
            String userinfo = com.cmcc.sso.util.SpStore.
                    getString(ctx, "username", null);

            if (TextUtils.isEmpty(userinfo)) {
                JSONObject jOjbect = new JSONObject();
                jOjbect.put("username", username);
                jOjbect.put("passid", passid);
                jOjbect.put("isMasterPhone", isMaster);
                jOjbect.put("simId", simId);
                jOjbect.put("logintype", loginType);
                JSONArray jaArray = new JSONArray();
                jaArray.put(jOjbect);

                com.cmcc.sso.util.LogUtil.debug("AFTER UPDATE USER INFO: " + jaArray.toString());

                com.cmcc.sso.util.SpStore.putString(ctx, "username", jaArray.toString());
            } else {
                // An entry whose username is exactly this name counts as present.
                if (userinfo.indexOf("\"username\":" + JSONObject.quote(username)) == -1) {

                    // 保存新帐号
                    JSONArray jaUserinfo = new JSONArray(userinfo);
                    JSONObject jOjbect = new JSONObject();
                    jOjbect.put("username", username);
                    jOjbect.put("passid", passid);
                    jOjbect.put("isMasterPhone", isMaster);
                    jOjbect.put("simId", simId);
                    jOjbect.put("logintype", loginType);
                    jaUserinfo.put(jOjbect);

                    com.cmcc.sso.util.LogUtil.debug("AFTER UPDATE USER INFO: " + jaUserinfo.toString());

                    com.cmcc.sso.util.SpStore.putString(ctx, "username", jaUserinfo.toString());
                } else {
                    // 更新原帐号信息
                    JSONArray jaUserinfo = new JSONArray(userinfo);
                    com.cmcc.sso.util.LogUtil.debug("BEFORE UPDATE USER INFO: " + jaUserinfo.toString());

                    // Every entry with this username is rewritten, not just the first.
                    for (int k = 0; k < jaUserinfo.length(); k++) {
                        JSONObject objectItem = jaUserinfo.getJSONObject(k);
                        if (username.equals(objectItem.optString("username"))) {
                            objectItem.put("username", username);
                            objectItem.put("passid", passid);
                            objectItem.put("isMasterPhone", isMaster);
                            objectItem.put("simId", simId);
                            objectItem.put("logintype", loginType);
                        }
                    }

                    com.cmcc.sso.util.LogUtil.debug("AFTER UPDATE USER INFO: " + jaUserinfo.toString());

                    com.cmcc.sso.util.SpStore.putString(ctx, "username", jaUserinfo.toString());
                }
            }

            if (isMaster) {
                // master phone changed
                JSONArray jaUserinfo = null;
                // Rereads the array just written, so the master-flag pass sees the new or updated
                // entry.
                userinfo = com.cmcc.sso.util.SpStore.getString(ctx, "username", null);
                if (!TextUtils.isEmpty(userinfo)) {
                    jaUserinfo = new JSONArray(userinfo);
                }

                // change other phone to no master
                if (jaUserinfo != null && jaUserinfo.length() > 0) {
                    for (int k = 0; k < jaUserinfo.length(); k++) {
                        JSONObject objectItem = jaUserinfo.getJSONObject(k);
                        if (!username.equals(objectItem.optString("username"))) {
                            objectItem.put("isMasterPhone", false);
                        }
                    }
                }
                // With nothing stored, an empty array "[]" is written.
                if (null == jaUserinfo) {
                    jaUserinfo = new JSONArray();
                }
                com.cmcc.sso.util.SpStore.putString(ctx, "username", jaUserinfo.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getMasterAccount(Context ctx) {

        JSONObject accountInfo = null;

        try {
            // Returns the first entry flagged isMasterPhone whose key file still exists, or null.
            // isTokenValid removes stale entries from storage while this loop keeps walking the
            // array it parsed first.
            String userInfo = com.cmcc.sso.util.SpStore.getString(ctx, "username", null);
            if (!TextUtils.isEmpty(userInfo)) {
                JSONArray jaArray = new JSONArray(userInfo);
                for (int k = 0; k < jaArray.length(); k++) {
                    JSONObject objectItem = jaArray.getJSONObject(k);
                    if (objectItem.optBoolean("isMasterPhone", false) && isTokenValid(ctx, objectItem)) {
                        accountInfo = objectItem;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return accountInfo;
    }

    private static JSONArray loadUserIds(Context ctx) {

        JSONArray jaUserIds = new JSONArray();
        // Never returns null: an empty or unparsable "userids" value gives an empty array.
        String allUserIds = com.cmcc.sso.util.SpStore.getString(ctx, "userids", "");
        com.cmcc.sso.util.LogUtil.debug("USERIDS " + allUserIds);

        if (!TextUtils.isEmpty(allUserIds)) {
            try {
                jaUserIds = new JSONArray(allUserIds);
            } catch (JSONException e) {
                e.printStackTrace();
                jaUserIds = new JSONArray();
            }
        }

        return jaUserIds;
    }

    public static String findPassId(Context ctx, String uname) {
        // An empty or null name resolves to null.
        if (TextUtils.isEmpty(uname)) {
            return null;
        }

        JSONArray jaUserIds = loadUserIds(ctx);
        String passId = null;

        // The first entry whose passid, msisdn or email equals uname decides the result. If that
        // entry has an empty passid, null is returned without trying later entries. Example:
        // {passid:"p1", msisdn:"m1"} and uname "m1" → "p1".
        for (int i = 0; i < jaUserIds.length(); i++) {
            try {
                JSONObject jItem = (JSONObject) jaUserIds.get(i);
                if (uname.equals(jItem.opt("passid"))
                        || uname.equals(jItem.opt("msisdn"))
                        || uname.equals(jItem.opt("email"))) {
                    passId = (String) jItem.opt("passid");
                    return TextUtils.isEmpty(passId) ? null : passId;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static void updateUserIds(Context ctx, String passId, String msisdn, String email) {
        boolean newUserId = true;
        JSONArray jaUserIds = loadUserIds(ctx);
        for (int i = 0; i < jaUserIds.length(); i++) {
            try {
                JSONObject jItem = (JSONObject) jaUserIds.get(i);
                // Entries without a passid make getString throw; the exception is printed and the
                // entry skipped. On a match, org.json's put with a null value removes that field,
                // so null msisdn or email clears it.
                if (passId.equals(jItem.getString("passid"))) {
                    newUserId = false;
                    // user cache found, update
                    jItem.put("msisdn", msisdn);
                    jItem.put("email", email);
                    com.cmcc.sso.util.LogUtil.debug("userids cache found, updating...");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (newUserId) {
            com.cmcc.sso.util.LogUtil.debug("userids cache not found, insert a new one");
            // user cache not found, add new user map
            JSONObject jNewUserId = new JSONObject();
            try {
                jNewUserId.put("passid", passId);
                jNewUserId.put("msisdn", msisdn);
                jNewUserId.put("email", email);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            jaUserIds.put(jNewUserId);
        }

        // The whole array is written back, whether an entry was updated or appended.
        com.cmcc.sso.util.SpStore.putString(ctx, "userids", jaUserIds.toString());
    }

    /**
     * Keeps the passid of a fresh login resolvable: an entry is added for it when it has none.
     */
    public static void updatePassId(Context ctx, String passId) {
        // findPassId also matches on passid, so an id already present, or one that is stored as
        // some entry's msisdn or email, is not added again.
        if (!TextUtils.isEmpty(passId) && findPassId(ctx, passId) == null) {
            updateUserIds(ctx, passId, null, null);
        }
    }

    public static boolean isMasterAccount(Context ctx, String uname) {
        // True when uname equals the master entry's username or passid. Calling getMasterAccount
        // may prune stale entries first.
        JSONObject masterAccount = getMasterAccount(ctx);
        return masterAccount != null && null != uname &&
                (uname.equals(masterAccount.optString("username")) ||
                uname.equals(masterAccount.optString("passid")));
    }

    public static boolean matchesPassId(Context ctx, String uname, String passId) {
        // True when uname is the passid itself, or when it resolves through findPassId to exactly
        // that passid. An empty uname or an unknown one gives false.
        if (!TextUtils.isEmpty(uname)) {
            if (uname.equals(passId)) {
                return true;
            }

            String matchPassId = findPassId(ctx, uname);
            if (!TextUtils.isEmpty(matchPassId)) {
                return matchPassId.equals(passId);
            }
        }

        return false;
    }

    public static JSONObject getAccountByUsername(Context ctx, String username) {
        JSONObject accountInfo = null;
        try {
            // Returns the first entry with exactly this username and a key file, or null. Entries
            // without a key file are removed from storage along the way.
            String userInfo = com.cmcc.sso.util.SpStore.getString(ctx, "username", null);
            if (!TextUtils.isEmpty(userInfo)) {
                JSONArray jaArray = new JSONArray(userInfo);
                for (int k = 0; k < jaArray.length(); k++) {
                    JSONObject objectItem = jaArray.getJSONObject(k);
                    if (objectItem.optString("username").equals(username) && isTokenValid(ctx, objectItem)) {
                        accountInfo = objectItem;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		return accountInfo;
    }
	
	public static JSONObject getLastAccount(Context ctx) {
        JSONObject accountInfo = null;
        try {
            // Prefers the entry named by "lastusername" and otherwise takes the array's first
            // entry. That entry still has to pass isTokenValid, which removes it from storage when
            // its key file is gone. With no stored accounts, "lastusername" is reset to "". An
            // empty array makes getJSONObject(0) throw, which gives null.
            String userInfo = com.cmcc.sso.util.SpStore.getString(ctx, "username", null);

            if (TextUtils.isEmpty(userInfo)) {
                com.cmcc.sso.util.SpStore.putString(ctx, "lastusername","");	
            } else {			
                String lastUsername = com.cmcc.sso.util.SpStore.getString(ctx, "lastusername", null);
                if (!TextUtils.isEmpty(lastUsername)) {					
                    accountInfo = getAccountByUsername(ctx, lastUsername);
                }
				
                if (null == accountInfo) {
                    JSONArray jaArray = new JSONArray(userInfo);
                    accountInfo = jaArray.getJSONObject(0);
                }
				
                if (!isTokenValid(ctx, accountInfo)) {
                    accountInfo = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return accountInfo;
    }


    public static void setLastUsername(Context ctx, String username) {
		// Stored as given; getLastAccount falls back to the first account when this name is empty
		// or not found.
		com.cmcc.sso.util.SpStore.putString(ctx, "lastusername",username);	
    }
	
    public static long getKsLifetime(Context ctx, String uname) {
        // Returns 0 when no lifetime is stored under the name's passid.
        return com.cmcc.sso.util.SpStore.getLong(ctx, findPassId(ctx, uname), 0L);
    }

    public static void removeAccount(Context ctx, String passId) {
        // With a passid, the matching entry is removed and its username becomes the target. If no
        // entry matched, or it was the last-used name, "lastusername" is cleared and the target
        // becomes the old last-used name. Example: last "a", removing b's passid zeroes b's
        // lifetime and keeps "a". With an empty passid, only the last-used name's lifetime and key
        // files are cleared.
        String lastUsername = com.cmcc.sso.util.SpStore.getString(ctx, "lastusername", "");

        String uname = lastUsername;

        if (!TextUtils.isEmpty(passId)) {
            uname = removeByPassId(ctx, passId);
            if (TextUtils.isEmpty(uname) || uname.equals(lastUsername)) {
                com.cmcc.sso.util.SpStore.putString(ctx, "lastusername", "");
                uname = lastUsername;
            }
        }

        if (!TextUtils.isEmpty(uname)) {
            storeKsLifetime(ctx, uname, 0L);
            KeyHandlerNative.deleteKsFiles(ctx, uname);
        }
    }

    // return corresponding username
    private static String removeByPassId(Context ctx, String passId) {
        // The substring test skips parsing when the passid text appears nowhere. Every exact match
        // is dropped and the last match's username is returned. An emptied list is stored as ""
        // rather than "[]", which the isEmpty checks elsewhere read as no accounts.
        String username = null;
        try {
            String userInfo = com.cmcc.sso.util.SpStore.getString(ctx, "username", null);
            if (TextUtils.isEmpty(userInfo) || userInfo.indexOf(passId) == -1) {
                return null;
            }

            JSONArray jaNew = new JSONArray();
            JSONArray jaArray = new JSONArray(userInfo);
            for (int k = 0; k < jaArray.length(); k++) {
                JSONObject objectItem = jaArray.getJSONObject(k);
                if (passId.equals(objectItem.optString("passid"))) {
                    username = objectItem.optString("username");
                } else {
                    jaNew.put(objectItem);
                }
            }

            String saveVal = "";
            if (jaNew.length() > 0) {
                saveVal = jaNew.toString();
            }

            com.cmcc.sso.util.SpStore.putString(ctx, "username", saveVal);
            com.cmcc.sso.util.LogUtil.info(saveVal);

            return username;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return username;
    }

    public static void clearAccounts(Context ctx) {
        try {
            // An empty list returns at once, before the key files are deleted. Otherwise each
            // account's lifetime is zeroed, both keys are blanked even if parsing failed, and all
            // key files go.
            String userInfo = com.cmcc.sso.util.SpStore.getString(ctx, "username", null);
            if (TextUtils.isEmpty(userInfo)) {
                return;
            }

            JSONArray jaArray = new JSONArray(userInfo);
            for (int k = 0; k < jaArray.length(); k++) {
                JSONObject objectItem = jaArray.getJSONObject(k);
                storeKsLifetime(ctx, objectItem.optString("username"), 0L);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.cmcc.sso.util.SpStore.putString(ctx, "lastusername", "");
        com.cmcc.sso.util.SpStore.putString(ctx, "username", "");

        KeyHandlerNative.deleteAllKs();
    }

    private static boolean isTokenValid(Context ctx, JSONObject account) {
        // A null account is invalid. Otherwise the account is valid while KeyHandlerNative finds a
        // key file for its passid; when it does not, the entry is removed from storage, so every
        // lookup that calls this may write.
        if (account == null) {
            return false;
        }
		
        boolean valid = (KeyHandlerNative.getKsFileName(ctx, account.optString("passid")) != null);
        if (!valid) {
            removeByPassId(ctx, account.optString("passid"));
        }
        
        return valid;
    }
}
