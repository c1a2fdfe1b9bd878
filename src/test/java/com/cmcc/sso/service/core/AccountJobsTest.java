/*
 * Exercises the account commands that reach the simulated platform in host.server: app check (2),
 * SMS code (17), registration by code (10) or by secret answers (18), reset by code (11) or by
 * answers (19), password change (12) and encryption (13). Several tests end by logging in through
 * the login helper, which shows that the password set by the earlier steps is the one the platform
 * now accepts. Result codes are read as plain ints from the "resultCode" extra.
 */
package com.cmcc.sso.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.cmcc.sso.Host;
import com.cmcc.sso.util.AccountStore;
import com.cmcc.sso.util.SpStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that talk to the platform without a login: app check, SMS code, register, reset, change, encryption. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String USER = "13900000009";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private int code(Bundle result) {
        return result.getInt("resultCode");
    }

    /**
     * The app check's 102000 is asserted before command 5 is sent.
     */
    private int login(String password) throws Exception {
        assertEquals(102000, code(host.request(2)));
        return code(host.request(5, "username", USER, "password", password));
    }

    @Test
    public void appCheckOnlineCachesTheAppThenPassesLocally() throws Exception {
        assertEquals(102000, code(host.request(2)));
        // The entry cached under APP_ID begins with SOURCE_ID followed by ",1,"; a nine-character
        // prefix can match only if SOURCE_ID is six characters long.
        assertEquals(Host.SOURCE_ID + ",1,", SpStore.getString(host.app, Host.APP_ID, "").substring(0, 9));
        host.close();
        // With the network set to none after close(), this app check can only pass from the entry
        // cached above; without a cache it gives 102101, as
        // appCheckRefusesAnotherSignatureAndAnUnknownApp shows.
        host.network("none");
        assertEquals(102000, code(host.request(2)));
        Bundle request = Host.command(2, "sdkVersion", "2.0");
        // nextcommandid makes the check go on to command 7, and the result carries that command's
        // id.
        request.putInt("nextcommandid", 7);
        Bundle next = host.request(request);
        assertEquals(102000, code(next));
        assertEquals(7, next.getInt("commandid"));
    }

    @Test
    public void appCheckGoesOnWithTheNextCommandAndTakesLongAppIds() throws Exception {
        Bundle request = Host.command(2, "sdkVersion", "2.0");
        request.putInt("nextcommandid", 14);
        // When chained to command 14, the check returns 102301, the code that command 14 gives on
        // its own.
        assertEquals(102301, code(host.request(request)));
        // The app id here is eleven characters long and its key thirty-two, registered for the
        // same package.
        host.server.registerApp("app-0000001", "fedcba9876543210fedcba9876543210", Host.APP_PACKAGE,
                "example-app-cert".getBytes(), "100002", "1");
        assertEquals(102000, code(host.request(2, "appid", "app-0000001", "appkey", "fedcba9876543210fedcba9876543210")));
    }

    @Test
    public void appCheckRefusesAnotherSignatureAndAnUnknownApp() throws Exception {
        // Reinstalling APP_PACKAGE with other certificate bytes makes the check fail with 102202
        // and leaves nothing cached under APP_ID.
        host.installPackage(Host.APP_PACKAGE, "someone-else".getBytes());
        assertEquals(102202, code(host.request(2)));
        assertNull(SpStore.getString(host.app, Host.APP_ID, null));
        assertEquals(103119, code(host.request(2, "appid", "87654321")));
        host.network("none");
        assertEquals(102101, code(host.request(2)));
    }

    @Test
    public void registerWithAnSmsCodeThenLogIn() throws Exception {
        assertEquals(102000, code(host.request(17, "username", USER, "busitype", "register")));
        // A wrong code gives 103108 and the five-digit username "12345" gives 103106; after the
        // code read from the platform succeeds, repeating the registration gives 104204.
        assertEquals(103108, code(host.request(10, "username", USER, "password", "pw1", "validcode", "000000x")));
        assertEquals(103106, code(host.request(10, "username", "12345", "password", "pw1", "validcode", "1")));
        String sms = host.server.smsCode(USER);
        assertEquals(102000, code(host.request(10, "username", USER, "password", "pw1", "validcode", sms)));
        assertEquals(104204, code(host.request(10, "username", USER, "password", "pw1", "validcode", sms)));
        assertEquals(102000, login("pw1"));
    }

    @Test
    public void registerAndResetBySecretAnswers() throws Exception {
        String answers = "{\"q1\":\"blue\",\"q2\":\"cat\"}";
        // For commands 18 and 19 the validcode extra carries the answers as JSON; one wrong answer
        // (q1 "red") makes the reset fail with 104206.
        assertEquals(102000, code(host.request(18, "username", USER, "password", "pw1", "validcode", answers)));
        assertEquals(104206, code(host.request(19, "username", USER, "password", "pw2", "validcode", "{\"q1\":\"red\",\"q2\":\"cat\"}")));
        assertEquals(102000, code(host.request(19, "username", USER, "password", "pw2", "validcode", answers)));
        assertEquals(102000, login("pw2"));
    }

    @Test
    public void resetByCodeAndChangeWithTheOldPassword() throws Exception {
        host.server.addAccount(USER, null, "pw1");
        // An unknown number gives 103103 before any code has been requested.
        assertEquals(103103, code(host.request(11, "username", "13900000008", "password", "pw2", "validcode", "1")));
        host.request(17, "username", USER, "busitype", "resetpwd");
        assertEquals(102000, code(host.request(11, "username", USER, "password", "pw2", "validcode", host.server.smsCode(USER))));
        Bundle wrong = host.request(12, "username", USER, "password", "pw1", "newpassword", "pw3");
        // After the reset, pw1 is no longer the account's password, so the change is refused.
        assertEquals(103105, code(wrong));
        assertEquals("Wrong password", wrong.getString("resultString"));
        assertEquals(102000, code(host.request(12, "username", USER, "password", "pw2", "newpassword", "pw3")));
        assertEquals(102000, login("pw3"));
    }

    @Test
    public void encryptionReturnsThePlatformsData() throws Exception {
        host.server.addAccount(USER, null, "pw1");
        Bundle result = host.request(13, "username", USER, "busitype", "pay");
        assertEquals(102000, code(result));
        // encdata decrypts with AccountStore to the account's passId joined to the busitype, here
        // passId plus ":pay".
        assertEquals(host.server.passIdOf(USER) + ":pay", AccountStore.getInstance(host.app).decrypt(result.getString("encdata")));
        assertEquals(103103, code(host.request(13, "username", "13900000008", "busitype", "pay")));
        assertEquals(103106, code(host.request(13, "username", "bad name", "busitype", "pay")));
    }
}
