/*
 * Checks which channel command 3 uses to log PHONE in under the shadowed dual-SIM telephony, and
 * how command 16 answers a SIM choice. start builds a Host with the given GBA mode, registers the
 * account and the number the network reports with the platform, and runs the app check. Each test
 * then sets the network and the SIMs before sending its request. The channel is read back from the
 * logintype of the stored account.
 */
package com.cmcc.sso.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.telephony.SmsManager;

import com.cmcc.sso.DualSimPhone;
import com.cmcc.sso.Host;
import com.cmcc.sso.auth.AuthUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The handshake channels of command 3, the dual-SIM choice of command 16, and the fallback chain. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DualSimPhone.Telephony.class, DualSimPhone.Subscriptions.class})
public class ChannelJobsTest {
    private static final String PHONE = "13800000001";
    private static final String CMCC_1 = "460001234567890";
    private static final String CMCC_2 = "460021234567891";
    private Host host;

    private void start(String gba) throws Exception {
        host = new Host(gba, PHONE);
        host.server.addAccount(PHONE, null, "pw1");
        // failedChannelsFallBackToManualLogin replaces this number with another one to make the
        // login fail.
        host.server.setNetworkMsisdn(PHONE);
        assertEquals(102000, host.request(2).getInt("resultCode"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Logs in by command 3 and returns the channel that the stored account names. */
    private String channelOfTokenLogin(Bundle request) throws Exception {
        Bundle result = host.request(request);
        assertEquals(102000, result.getInt("resultCode"));
        assertEquals(PHONE, result.getString("username"));
        // The first entry of the stored account list records the channel that the login used.
        return new JSONArray(AuthUtils.getUsername(host.app)).getJSONObject(0).getString("logintype");
    }

    @Test
    public void gbaProxyGivesTheKeyForTheLogin() throws Exception {
        start("present");
        host.sims(CMCC_1);
        assertEquals("gba", channelOfTokenLogin(Host.command(3)));
        // A GBA login also marks PHONE as the master account.
        assertTrue(AuthUtils.isMasterAccount(host.app, PHONE));
    }

    @Test
    public void silentGbaProxyTimesOutToWap() throws Exception {
        start("silent");
        host.network("wap");
        assertEquals("wap", channelOfTokenLogin(Host.command(3)));
    }

    @Test
    public void wapNetworkLogsInByWap() throws Exception {
        start("absent");
        host.network("wap");
        assertEquals("wap", channelOfTokenLogin(Host.command(3)));
    }

    @Test
    public void oneSimLogsInByDataSms() throws Exception {
        start("absent");
        host.sims(CMCC_1);
        assertEquals("datasms", channelOfTokenLogin(Host.command(3)));
        // The data SMS goes out on the default SmsManager, to port 2000 and address 10600000001.
        assertEquals(2000, shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams().getDestinationPort());
        assertEquals("10600000001", shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams().getDestinationAddress());
    }

    @Test
    public void twoOperatorSimsAskWhichOneThenLogInOnIt() throws Exception {
        start("absent");
        host.sims(CMCC_1, CMCC_2);
        // With both CMCC_ SIMs present, command 3 answers 102300 and a randomsso value that
        // command 16 must send back.
        Bundle choice = host.request(3);
        assertEquals(102300, choice.getInt("resultCode"));
        Bundle select = Host.command(16);
        select.putLong("randomsso", choice.getLong("randomsso"));
        // simno 2 picks the SIM that the result then reports as simId 2.
        select.putInt("simno", 2);
        Bundle result = host.request(select);
        assertEquals(102000, result.getInt("resultCode"));
        assertEquals(2, result.getInt("simId"));
        // Sending the same randomsso a second time gives 102299, so a choice is answered only
        // once.
        assertEquals(102299, host.request(select).getInt("resultCode"));
    }

    @Test
    public void dataSmsThatCannotGoOnTheChosenSimGives102208() throws Exception {
        start("absent");
        host.sims(CMCC_1, CMCC_2);
        Bundle select = Host.command(16);
        // Forcing datasms and then choosing simno 3, which names neither of the two SIMs, gives
        // 102208.
        select.putLong("randomsso", host.request(3, "logintype", "datasms").getLong("randomsso"));
        select.putInt("simno", 3);
        assertEquals(102208, host.request(select).getInt("resultCode"));
    }

    @Test
    public void oneOperatorSimOfTwoLogsInOnItDirectly() throws Exception {
        start("absent");
        // Only the second IMSI is one of the CMCC_ values, so command 3 logs in on slot 2 without
        // asking for a choice.
        host.sims("460111234567890", CMCC_2);
        Bundle result = host.request(3);
        assertEquals(102000, result.getInt("resultCode"));
        assertEquals(2, result.getInt("simId"));
    }

    @Test
    public void noNetworkAndDisallowedChannelsEndTheRequest() throws Exception {
        start("absent");
        // Asking only for gba while the proxy is absent gives 102205; with no network the default
        // request gives 102101.
        assertEquals(102205, host.request(3, "logintype", "gba").getInt("resultCode"));
        host.network("none");
        assertEquals(102101, host.request(3).getInt("resultCode"));
    }

    @Test
    public void failedChannelsFallBackToManualLogin() throws Exception {
        start("absent");
        // With the network reporting a number other than PHONE, the default request ends in 102201
        // and a wap-only request ends in 103111.
        host.server.setNetworkMsisdn("13800000002");
        host.network("wap");
        host.sims(CMCC_1);
        assertEquals(102201, host.request(3).getInt("resultCode"));
        assertEquals(103111, host.request(3, "logintype", "wap").getInt("resultCode"));
    }
}
