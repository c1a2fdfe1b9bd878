/*
 * Tests the SIM commands on the shadowed telephony: SIM info (36), text message (37) and call
 * (38). It also covers the DualsimBase manager from GbaHelper and the call-state broadcast.
 * host.sims installs zero, one or two SIMs by IMSI, and the assertions read the second SIM's
 * traffic from subscription 2's SmsManager and TelephonyManager. That second SIM is simId 2 in a
 * request, index 1 for the manager and in the slot extras, and simID 1 in the broadcast.
 */
package com.cmcc.sso.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.DualSimPhone;
import com.cmcc.sso.Host;
import com.cmcc.sso.dualsim.DualsimBase;
import com.cmcc.sso.dualsim.SimExtraKeys;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SIM info, text messages and calls on single- and dual-SIM phones, and the per-slot call-state broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DualSimPhone.Telephony.class, DualSimPhone.Subscriptions.class})
public class SimJobsTest {
    private static final String IMSI_1 = "460001234567890";
    private static final String IMSI_2 = "460021234567891";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    // Every send goes to 10086 with the text "hello"; simId picks the SIM.
    private Bundle send(int command, int simId) throws Exception {
        Bundle request = Host.command(command, "phoneNum", "10086", "content", "hello");
        request.putInt("simId", simId);
        return host.request(request);
    }

    @Test
    public void simInfoDescribesEachSim() throws Exception {
        // With no SIMs dualsim is 0, and in the cases shown it equals the number of SIMs present.
        assertEquals(0, host.request(36).getInt("dualsim"));
        host.sims(IMSI_1);
        Bundle one = host.request(36);
        assertEquals(1, one.getInt("dualsim"));
        assertEquals(IMSI_1, new JSONArray(one.getString("dualsimData")).getJSONObject(0).getString("imsi"));
        host.sims(IMSI_1, IMSI_2);
        Bundle two = host.request(36);
        assertEquals(2, two.getInt("dualsim"));
        JSONArray slots = new JSONArray(two.getString("dualsimData"));
        // The second JSON entry reports simId 2, its IMSI and the ready state.
        assertEquals(2, slots.getJSONObject(1).getInt("simId"));
        assertEquals(IMSI_2, slots.getJSONObject(1).getString("imsi"));
        assertEquals(TelephonyManager.SIM_STATE_READY, slots.getJSONObject(1).getInt("simState"));
    }

    @Test
    public void textMessageGoesOnTheChosenSim() throws Exception {
        // With no SIM, command 37 gives 102299; with one SIM, simId 0 sends on the default
        // SmsManager while simId 2 still gives 102299.
        assertEquals(102299, send(37, 0).getInt("resultCode"));
        host.sims(IMSI_1);
        assertEquals(102000, send(37, 0).getInt("resultCode"));
        assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(102299, send(37, 2).getInt("resultCode"));
        host.sims(IMSI_1, IMSI_2);
        Bundle dual = send(37, 2);
        assertEquals(102000, dual.getInt("resultCode"));
        assertEquals(2, dual.getInt("dualsim"));
        // On two SIMs, simId 2 routes through subscription 2's SmsManager, and the result reports
        // dualsim 2.
        assertEquals("10086", shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void messagesOnASimKeepTheCallersCentreAndIntents() {
        host.sims(IMSI_1, IMSI_2);
        PendingIntent sent = PendingIntent.getBroadcast(host.app, 0, new Intent("sent"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent delivered = PendingIntent.getBroadcast(host.app, 1, new Intent("delivered"), PendingIntent.FLAG_IMMUTABLE);
        DualsimBase manager = GbaHelper.getDualsimManager(host.app);
        // The final argument 1 selects the second SIM: both messages land on subscription 2's
        // manager with the caller's service centre and pending intents unchanged.
        assertTrue(manager.sendDataMessage("10086", "+8613800100500", (short) 2000, new byte[]{1}, sent, delivered, 1));
        assertTrue(manager.sendTextMessage("10086", "+8613800100500", "hi", sent, delivered, 1));
        ShadowSmsManager sim2 = shadowOf(SmsManager.getSmsManagerForSubscriptionId(2));
        assertEquals("+8613800100500", sim2.getLastSentDataMessageParams().getScAddress());
        assertEquals(sent, sim2.getLastSentDataMessageParams().getSentIntent());
        assertEquals(delivered, sim2.getLastSentTextMessageParams().getDeliveryIntent());
    }

    @Test
    public void callStartsWithTheSlotExtras() throws Exception {
        host.sims(IMSI_1, IMSI_2);
        assertEquals(102000, send(38, 2).getInt("resultCode"));
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // simId 2 becomes the value 1 in every slot extra named by SimExtraKeys.KEYS.
        for (String key : SimExtraKeys.KEYS) {
            assertEquals(1, call.getIntExtra(key, -1));
        }
        host.sims(IMSI_1);
        // On one SIM, simId 0 still starts an ACTION_CALL.
        assertEquals(102000, send(38, 0).getInt("resultCode"));
        assertEquals(Intent.ACTION_CALL, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void callStateChangeOfASlotIsBroadcastForThatSlot() throws Exception {
        host.sims(IMSI_1, IMSI_2);
        // Command 36 runs before the call state changes on subscription 2.
        host.request(36);
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm.createForSubscriptionId(2)).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        // Idling the main looper delivers the state change before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> slots = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("ACTION_PHONESTATE_CHANGE".equals(intent.getAction())
                    && intent.getIntExtra("callState", -1) == TelephonyManager.CALL_STATE_RINGING) {
                assertEquals("10086", intent.getStringExtra("incomingNumber"));
                slots.add(intent.getIntExtra("simID", -1));
            }
        }
        // Exactly one ringing broadcast is expected, carrying the number and simID 1 for the
        // second SIM.
        assertEquals(Arrays.asList(1), slots);
    }
}
