/*
 * Runs the commands that the host answers from local state: cancel (14), SSO state (7) and local
 * removal (8), plus the native key checks of KeyHandlerNative. Accounts are seeded straight into
 * AuthUtils, and each account's key is saved through verifyLoginAndSaveKs. Each test starts from a
 * fresh Host built in setUp and closed in tearDown. The key tests build the expected MACs in Java
 * with KeyChecks and compare them with the native verifiers.
 */
package com.cmcc.sso.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.Host;
import com.cmcc.sso.KeyChecks;
import com.cmcc.sso.auth.AuthUtils;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.values.ResString;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that need no platform: state, local removal, cancel, and the key checks. */
@RunWith(RobolectricTestRunner.class)
public class LocalCommandsTest {
    private Host host;
    private Context context;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        context = host.app;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Stores a key for passId through the native login check, as a login does. */
    private void storeKey(String passId) {
        // loginMac takes the same values that verifyLoginAndSaveKs receives, in its own order
        // (keys, btid, 5, 3600, msg), so the check passes and a key for passId is written.
        String mac = KeyChecks.loginMac("k1", "k2", "btid", 5, 3600, "msg");
        assertTrue(KeyHandlerNative.verifyLoginAndSaveKs(context, passId, "k1", "k2", null, 3600, "btid", 5, "msg", mac));
    }

    private void addAccount(String username, String passId) {
        AuthUtils.updateUserIds(context, passId, username, null);
        AuthUtils.updateUserInfo(context, username, passId, false, -1, "mannal");
        storeKey(passId);
    }

    @Test
    public void cancelAnswers102301WithItsText() throws Exception {
        Bundle result = host.request(14);
        assertEquals(102301, result.getInt("resultCode"));
        assertEquals(ResString.str_user_cancellogin, result.getString("resultString"));
    }

    @Test
    public void ssoStateReturnsTheStoredAccounts() throws Exception {
        // With nothing stored, command 7 leaves userlist unset rather than returning an empty
        // array.
        assertNull(host.request(7).getString("userlist"));
        addAccount("13800000001", "p1");
        Bundle result = host.request(7);
        assertEquals(102000, result.getInt("resultCode"));
        assertEquals("13800000001", new JSONArray(result.getString("userlist")).getJSONObject(0).getString("username"));
    }

    @Test
    public void localRemovalDropsTheAccountAndItsKeyAndReturnsTheRest() throws Exception {
        addAccount("13800000001", "p1");
        addAccount("13800000002", "p2");
        // Passing sdkVersion "1.0" selects the removal that drops both the account and its key;
        // the request without sdkVersion in oldVersionLogoutKeepsTheAccounts keeps both.
        Bundle result = host.request(8, "username", "13800000001", "sdkVersion", "1.0");
        assertEquals(102000, result.getInt("resultCode"));
        JSONArray rest = new JSONArray(result.getString("userlist"));
        assertEquals(1, rest.length());
        assertEquals("13800000002", rest.getJSONObject(0).getString("username"));
        // The returned list is the same string now kept by AuthUtils, so the result and the store
        // agree after the removal.
        assertEquals(result.getString("userlist"), AuthUtils.getUsername(context));
        assertNull(KeyHandlerNative.getKsFileName(context, "p1"));
        assertTrue(KeyHandlerNative.getKsFileName(context, "p2") != null);
    }

    @Test
    public void oldVersionLogoutKeepsTheAccounts() throws Exception {
        addAccount("13800000001", "p1");
        Bundle result = host.request(8, "username", "13800000001");
        assertEquals(1, new JSONArray(result.getString("userlist")).length());
        assertTrue(KeyHandlerNative.getKsFileName(context, "p1") != null);
    }

    @Test
    public void storedKeyVerifiesItsMacsAndNoChangedField() {
        storeKey("p1");
        // storedKs derives the key kept for k1 and k2, and each expected value is an HMAC under
        // that key of a colon-joined message.
        String ks = KeyChecks.storedKs("k1", "k2");
        String mac = KeyChecks.hmacHex(ks, "mac:src:tok:100:n:200:app");
        assertTrue(KeyHandlerNative.verifyKsByMac(context, "p1", "src", "tok", 100, "n", 200, "app", mac));
        // Changing 100 to 101 alters the message, so the same MAC no longer verifies.
        assertFalse(KeyHandlerNative.verifyKsByMac(context, "p1", "src", "tok", 101, "n", 200, "app", mac));
        // verifyKsByMac2 checks a message that starts with "mac2:", so a MAC built over "mac:"
        // fails there even with identical fields.
        assertFalse(KeyHandlerNative.verifyKsByMac2(context, "p1", "src", "tok", 100, "n", 200, "app", mac));
        String mac2 = KeyChecks.hmacHex(ks, "mac2:src:tok:100:n:200:app");
        assertTrue(KeyHandlerNative.verifyKsByMac2(context, "p1", "src", "tok", 100, "n", 200, "app", mac2));
        String msg = KeyChecks.hmacHex(ks, "msg:src:tok:100:n:200:app");
        assertTrue(KeyHandlerNative.verifyKsByMsg(context, "p1", "src", "tok", 100, "n", 200, "app", msg));
        // The hash message orders its fields differently from the MAC ones: app comes before 100,
        // and pay, 7 and the token follow.
        String hash = KeyChecks.hmacHex(ks, "hash:src:tok:app:100:pay:7:token");
        assertTrue(KeyHandlerNative.verifyKsByHash(context, "p1", "src", "tok", "app", 100, "pay", 7, hash, "token"));
        // verifyKsByFlag refuses this hash when its last argument is "other".
        assertFalse(KeyHandlerNative.verifyKsByFlag(context, "p1", "src", "tok", "app", 100, "pay", 7, hash, "other"));
        // No key was ever stored for p9, so nothing verifies for it.
        assertFalse(KeyHandlerNative.verifyKsByMac(context, "p9", "src", "tok", 100, "n", 200, "app", mac));
    }

    @Test
    public void loginCheckRefusesAWrongMacAndKeepsNoKey() {
        assertFalse(KeyHandlerNative.verifyLoginAndSaveKs(context, "p1", "k1", "k2", null, 3600, "btid", 5, "msg",
                KeyChecks.loginMac("k1", "k2", "btid", 6, 3600, "msg")));
        assertNull(KeyHandlerNative.getKsFileName(context, "p1"));
    }
}
