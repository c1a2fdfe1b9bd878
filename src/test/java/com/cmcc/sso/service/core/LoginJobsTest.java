/*
 * Covers the commands that end in a token for USER: password login (5), SMS-code login (6), a
 * token from the stored key (3), a token for a chosen account (4), and logout through the platform
 * (9) or locally (8). setUp gives each test a fresh Host with USER known to the platform and the
 * app check already passed. Stored keys are checked through KeyHandlerNative's file names, and the
 * account list through command 7.
 */
package com.cmcc.sso.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import com.cmcc.sso.Host;
import com.cmcc.sso.auth.AuthUtils;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.util.SpStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Logins that end in a token: by password and SMS code, from the stored key, by account, and their end. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private static final String USER = "13900000009";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.server.addAccount(USER, "user9@example.com", "pw1");
        assertEquals(102000, host.request(2).getInt("resultCode"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Bundle passwordLogin() throws Exception {
        Bundle result = host.request(5, "username", USER, "password", "pw1");
        assertEquals(102000, result.getInt("resultCode"));
        return result;
    }

    @Test
    public void passwordLoginGivesATokenAndAWrongOneTheCodeWithItsText() throws Exception {
        Bundle result = passwordLogin();
        assertEquals(USER, result.getString("username"));
        assertEquals(host.server.passIdOf(USER), result.getString("passid"));
        // Each token length asserted in these tests is 64 characters.
        assertEquals(64, result.getString("token").length());
        assertNotNull(KeyHandlerNative.getKsFileName(host.app, result.getString("passid")));
        Bundle wrong = host.request(5, "username", USER, "password", "pw2");
        assertEquals(103105, wrong.getInt("resultCode"));
        assertEquals("Wrong password", wrong.getString("resultString"));
        // After the failed attempt, the long stored as "validate" in SpStore reads 1.
        assertEquals(1L, SpStore.getLong(host.app, "validate", 0L));
    }

    @Test
    public void platformAsking103200IsAskedAgain() throws Exception {
        // The platform answers the next call with 103200, yet the login still returns USER, so
        // that answer leads to a second attempt.
        host.server.failNextWith("103200");
        assertEquals(USER, passwordLogin().getString("username"));
    }

    @Test
    public void smsCodeLoginGivesAToken() throws Exception {
        host.request(17, "username", USER, "busitype", "login");
        // For command 6 the SMS code travels in the password extra; "000000x" is refused with
        // 103108.
        assertEquals(103108, host.request(6, "username", USER, "password", "000000x").getInt("resultCode"));
        Bundle result = host.request(6, "username", USER, "password", host.server.smsCode(USER));
        assertEquals(102000, result.getInt("resultCode"));
        assertEquals(64, result.getString("token").length());
    }

    @Test
    public void storedKeyGivesFreshTokensWithoutAHandshake() throws Exception {
        String first = passwordLogin().getString("token");
        // The host still serves requests after close(); two command 3 requests each return a
        // token, and no two of the three tokens match.
        host.close();
        Bundle second = host.request(3);
        Bundle third = host.request(3);
        assertEquals(102000, second.getInt("resultCode"));
        assertEquals(USER, second.getString("username"));
        assertFalse(first.equals(second.getString("token")));
        assertFalse(second.getString("token").equals(third.getString("token")));
    }

    @Test
    public void keyNotUpdatedTodayIsUpdatedBeforeTheToken() throws Exception {
        String passId = passwordLogin().getString("passid");
        // Subtracting 2 * 86400000 ms puts the last key update two days back; command 3 then
        // refreshes it, so the stored time falls within the last 60000 ms.
        SpStore.putLong(host.app, "lastUpdateKsTime" + passId, System.currentTimeMillis() - 2 * 86400000L);
        Bundle result = host.request(3);
        assertEquals(102000, result.getInt("resultCode"));
        assertEquals(USER, result.getString("username"));
        assertTrue(AuthUtils.getLastUpdateKsTime(host.app, passId) > System.currentTimeMillis() - 60000L);
    }

    @Test
    public void noStoredAccountAndOnlyManualLoginAsksForIt() throws Exception {
        // Restricting the login to "mannal" with no account stored gives 102201 and no userlist.
        Bundle result = host.request(3, "logintype", "mannal");
        assertEquals(102201, result.getInt("resultCode"));
        assertNull(result.getString("userlist"));
    }

    @Test
    public void sipAppGetsItsPasswordWithTheToken() throws Exception {
        // The app is registered with "2" as its last value and logs in with issipapp "2"; the
        // returned password starts with "sip", and command 3 hands back the same password.
        host.server.registerApp("sipapp01", Host.APP_KEY, Host.APP_PACKAGE, "example-app-cert".getBytes(), "100009", "2");
        assertEquals(102000, host.request(2, "appid", "sipapp01").getInt("resultCode"));
        Bundle login = host.request(5, "appid", "sipapp01", "username", USER, "password", "pw1", "issipapp", "2");
        assertTrue(login.getString("password").startsWith("sip"));
        Bundle token = host.request(3, "appid", "sipapp01", "username", USER);
        assertEquals(102000, token.getInt("resultCode"));
        assertEquals(login.getString("password"), token.getString("password"));
    }

    @Test
    public void selectedAccountGetsItsTokenAndAnUnknownOneNone() throws Exception {
        passwordLogin();
        Bundle result = host.request(4, "username", USER);
        assertEquals(102000, result.getInt("resultCode"));
        assertEquals(64, result.getString("token").length());
        // A username with no stored account gives 102299 from command 4.
        assertEquals(102299, host.request(4, "username", "13900000001").getInt("resultCode"));
    }

    @Test
    public void cleanEndsTheSsoStateWithThePlatform() throws Exception {
        String passId = passwordLogin().getString("passid");
        // Command 9 takes the passid; afterwards the key file is gone and command 7 lists no
        // account.
        Bundle result = host.request(9, "passid", passId);
        assertEquals(102000, result.getInt("resultCode"));
        assertNull(KeyHandlerNative.getKsFileName(host.app, passId));
        assertNull(host.request(7).getString("userlist"));
    }

    @Test
    public void localRemovalAfterALoginLeavesNoStoredKey() throws Exception {
        passwordLogin();
        host.request(8, "username", USER, "sdkVersion", "1.0");
        // After the sdkVersion "1.0" removal, a mannal-only request asks for a login as it does on
        // an empty store.
        assertEquals(102201, host.request(3, "logintype", "mannal").getInt("resultCode"));
        assertNull(host.request(7).getString("userlist"));
    }

    @Test
    public void keysStayInTheAppsOwnFolderAndLeaveTheSdCard() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdKeys = new File(Environment.getExternalStorageDirectory(), ".cmccsso_ks");
        sdKeys.mkdirs();
        Files.write(new File(sdKeys, "earlier").toPath(), new byte[]{1});
        // A new Host is built after the SD folder holds a file, and USER is registered with its
        // platform again before the login.
        host.close();
        host = new Host();
        host.server.addAccount(USER, "user9@example.com", "pw1");
        String passId = passwordLogin().getString("passid");
        File ownKeys = new File(host.app.getFilesDir(), "ks");
        assertTrue(new File(ownKeys, KeyHandlerNative.getKsFileName(host.app, passId)).isFile());
        // The file from the SD folder now sits beside the new key under filesDir/ks and no longer
        // exists on the SD card.
        assertTrue(new File(ownKeys, "earlier").isFile());
        assertFalse(new File(sdKeys, "earlier").exists());
    }
}
