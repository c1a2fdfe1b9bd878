/*
 * Checks AuthUtils' account bookkeeping together with KeyHandlerNative's key files. Each test
 * first stores accounts the way a login leaves them, then asserts master status, the choice of
 * last account, BTID and sqn lookup by name or passId, and what removal clears.
 */
package com.cmcc.sso.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cmcc.sso.Host;
import com.cmcc.sso.KeyChecks;
import com.cmcc.sso.util.SpStore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account store's rules that the logins rest on: master, last account, BTID, sqn and removal. */
@RunWith(RobolectricTestRunner.class)
public class AuthUtilsTest {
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

    /** An account as a login leaves it: names resolvable, entry stored, key kept. */
    private void account(String name, String passId, boolean master) {
        // The passId is mapped to the name before the entry is stored, which lets later lookups
        // use either one. Only master accounts get the gba login type.
        AuthUtils.updateUserIds(context, passId, name, null);
        AuthUtils.updateUserInfo(context, name, passId, master, -1, master ? "gba" : "mannal");
        // The MAC is built from exactly the fields passed in, so the native check passes and a key
        // file is saved for the passId.
        assertTrue(KeyHandlerNative.verifyLoginAndSaveKs(context, passId, "n", "c", 3600, "btid", 1, "m",
                KeyChecks.loginMac("n", "c", "btid", 1, 3600, "m")));
    }

    @Test
    public void onlyTheLastMasterStaysMasterAndNeedsItsKey() throws Exception {
        account("13800000001", "p1", true);
        account("13800000002", "p2", true);
        // Storing a second master demotes the first one, and isMasterAccount accepts either a name
        // or a passId.
        assertFalse(AuthUtils.isMasterAccount(context, "13800000001"));
        assertTrue(AuthUtils.isMasterAccount(context, "p2"));
        // Deleting the master's key files also drops the master from the account list, which
        // leaves no master and only p1.
        KeyHandlerNative.deleteKsFiles(context, "13800000002");
        assertNull(AuthUtils.getMasterAccount(context));
        JSONArray left = new JSONArray(AuthUtils.getUsername(context));
        assertEquals(1, left.length());
        assertEquals("p1", left.getJSONObject(0).getString("passid"));
    }

    @Test
    public void anAccountWhoseNameIsPartOfAnotherIsAddedToo() throws Exception {
        account("ab@example.com", "p1", false);
        account("b@example.com", "p2", false);
        assertEquals(2, new JSONArray(AuthUtils.getUsername(context)).length());
        assertEquals("p2", AuthUtils.getAccountByUsername(context, "b@example.com").getString("passid"));
    }

    @Test
    public void masterKeepsItsBtidUnderTheDefaultKeyOthersUnderTheirPassId() {
        account("13800000001", "p1", true);
        account("13800000002", "p2", false);
        // A null passId and name save the BTID for the master. The value given to storeKsLifetime
        // is what readSqn returns as text, for example 7 reads back as "7".
        AuthUtils.saveBtid(context, null, null, "masterBtid", 0L);
        AuthUtils.saveBtid(context, null, "p2", "otherBtid", 0L);
        AuthUtils.storeKsLifetime(context, "13800000001", 7L);
        AuthUtils.storeKsLifetime(context, "13800000002", 9L);
        assertEquals("masterBtid", AuthUtils.readBtid(context, null, null));
        assertEquals("7", AuthUtils.readSqn(context, null, null));
        assertEquals("otherBtid", AuthUtils.readBtid(context, "13800000002", null));
        assertEquals("9", AuthUtils.readSqn(context, null, "p2"));
        assertEquals(7L, AuthUtils.getKsLifetime(context, "13800000001"));
        assertEquals(9L, AuthUtils.getKsLifetime(context, "p2"));
    }

    @Test
    public void lastAccountIsTheLastUsedElseTheFirst() throws Exception {
        account("13800000001", "p1", false);
        account("13800000002", "p2", false);
        // When no last username has been set, the first stored account is returned.
        assertEquals("13800000001", AuthUtils.getLastAccount(context).getString("username"));
        AuthUtils.setLastUsername(context, "13800000002");
        assertEquals("13800000002", AuthUtils.getLastAccount(context).getString("username"));
        AuthUtils.clearAccounts(context);
        assertNull(AuthUtils.getLastAccount(context));
        // Clearing the accounts also deletes their key files.
        assertNull(KeyHandlerNative.getKsFileName(context, "p1"));
    }

    @Test
    public void removingTheLastUsedAccountForgetsItAndItsKey() {
        account("13800000001", "p1", false);
        account("13800000002", "p2", false);
        AuthUtils.setLastUsername(context, "13800000002");
        AuthUtils.storeKsLifetime(context, "13800000002", 5L);
        AuthUtils.removeAccount(context, "p2");
        // Removing the last-used account stores an empty last username, which is why "" comes back
        // instead of the null default. Its lifetime then reads 0, and only its own key file is
        // removed.
        assertEquals("", SpStore.getString(context, "lastusername", null));
        assertEquals(0L, AuthUtils.getKsLifetime(context, "13800000002"));
        assertNull(KeyHandlerNative.getKsFileName(context, "p2"));
        assertTrue(KeyHandlerNative.getKsFileName(context, "p1") != null);
        assertNull(AuthUtils.getAccountByUsername(context, "13800000002"));
    }
}
