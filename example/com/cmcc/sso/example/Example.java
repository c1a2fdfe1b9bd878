package com.cmcc.sso.example;

import android.os.Bundle;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.DualSimPhone;
import com.cmcc.sso.Host;
import com.cmcc.sso.util.SpStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Runs the component as a phone hosts it, with the platform's stand-in, and sends the steps given
 * in -Dsteps through the SDK side, printing each result. Fields of a step are key=value, split by
 * spaces; steps are split by ';'. The value @code is the last SMS code sent to the step's
 * username, @randomsso the randomsso of the last result. Phone state: -Dnetwork=none|wifi|wap|mobile,
 * -Dsims=IMSI[,IMSI], -Dgba=present|silent|absent, -Dmsisdn (the phone's number), and
 * -Daccounts=msisdn:password[,...] already known to the platform, and -Dupgrade=VERSION[:badsig|:badhash]
 * a newer version that the platform offers; the example then waits for the check after the results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DualSimPhone.Telephony.class, DualSimPhone.Subscriptions.class})
public class Example {
    // Keys listed here go into the request as int, those in LONGS as long, all others as strings.
    // The spaces around each name make only whole names match: "simId" is found as " simId ".
    private static final String INTS = " commandid nextcommandid simno simId ";
    private static final String LONGS = " randomsso reqestNumber ";

    @Test
    public void run() throws Exception {
        String msisdn = System.getProperty("msisdn", "13800000001");
        Host host = new Host(System.getProperty("gba", "absent"), msisdn);
        host.server.setNetworkMsisdn(msisdn);
        // Entries without ':' are skipped, so the default "" (which splits to one empty entry)
        // adds no account.
        for (String account : System.getProperty("accounts", "").split(",")) {
            if (account.contains(":")) {
                host.server.addAccount(account.split(":")[0], null, account.split(":")[1]);
            }
        }
        host.network(System.getProperty("network", "wifi"));
        String sims = System.getProperty("sims", "");
        // "".split(",") gives one empty string, so an empty property is turned into no SIMs at
        // all.
        host.sims(sims.isEmpty() ? new String[0] : sims.split(","));
        String upgrade = System.getProperty("upgrade", "");
        if (!upgrade.isEmpty()) {
            // The bundled library is the package the platform offers; badsig and badhash are
            // passed on as flags.
            try (InputStream lib = getClass().getClassLoader().getResourceAsStream("assets/libcmccsso-1.0.0.0.so")) {
                host.server.offerUpgrade(upgrade.split(":")[0], lib.readAllBytes(), upgrade.endsWith(":badsig"),
                        upgrade.endsWith(":badhash"));
            }
        }
        // Stays 0 until a result carries randomsso; each later result without one keeps the last
        // value.
        long randomSso = 0;
        for (String step : System.getProperty("steps", "commandid=7").split(";")) {
            Bundle request = Host.command(0);
            for (String field : step.trim().split("\\s+")) {
                // Every field must contain '='; without one, substring(0, -1) throws.
                String key = field.substring(0, field.indexOf('='));
                String value = field.substring(field.indexOf('=') + 1);
                if ("@code".equals(value)) {
                    // @code looks up the username already put into this step, so username must
                    // come before the @code field.
                    value = host.server.smsCode(request.getString("username"));
                } else if ("@randomsso".equals(value)) {
                    value = Long.toString(randomSso);
                }
                if (INTS.contains(" " + key + " ")) {
                    request.putInt(key, Integer.parseInt(value));
                } else if (LONGS.contains(" " + key + " ")) {
                    request.putLong(key, Long.parseLong(value));
                } else {
                    request.putString(key, value);
                }
            }
            Bundle result = host.request(request);
            randomSso = result.getLong("randomsso", randomSso);
            StringBuilder out = new StringBuilder("> " + step.trim() + "\n  ");
            // Keys are sorted so the printed result has a stable order.
            for (String key : new TreeSet<String>(result.keySet())) {
                Object value = result.get(key);
                out.append(key).append('=').append(value instanceof String[]
                        ? Arrays.toString((String[]) value) : value).append("  ");
            }
            System.out.println(out);
        }
        // Waits up to 500 × 20 ms = 10 s for the version check to stamp lastCheckTime with today's
        // time.
        for (int i = 0; i < 500 && !upgrade.isEmpty() && !GbaHelper.isToday(SpStore.getString(host.app, "lastCheckTime", "")); i++) {
            Thread.sleep(20);
        }
        // Gives a download thread time to start; the join below only sees threads alive when they
        // are listed.
        Thread.sleep(upgrade.isEmpty() ? 0 : 200);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // This is the name AuthUpdater.download gives its thread.
            if ("sso-download".equals(thread.getName())) {
                thread.join();
            }
        }
        System.out.println("version check: " + SpStore.getString(host.app, "lastCheckTime", "none")
                + ", installed version: " + SpStore.getString(host.app, "installedVersion", "none"));
        host.close();
    }
}
