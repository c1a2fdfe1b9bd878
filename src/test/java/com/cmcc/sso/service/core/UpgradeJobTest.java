package com.cmcc.sso.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.Host;
import com.cmcc.sso.util.SpStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

/** The daily new-version check after a result: download, hash check and install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {
    private Host host;
    private File store;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        store = new File(host.app.getFilesDir(), "cmccsso");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void offer(boolean badSignature, boolean wrongHash) throws Exception {
        try (InputStream lib = getClass().getClassLoader().getResourceAsStream("assets/libcmccsso-1.0.0.0.so")) {
            host.server.offerUpgrade("1.0.0.1", lib.readAllBytes(), badSignature, wrongHash);
        }
    }

    /** Sends a request and waits for the check that its result starts, and for its download if one is due. */
    private void resultAndCheck(boolean download) throws Exception {
        host.request(14);
        long deadline = System.currentTimeMillis() + 20000;
        // The loop ends once the check has stamped today and, when a download is expected, a
        // thread named "sso-download" has been found and joined for up to 20 s; the whole wait
        // fails after 20 s.
        while (!GbaHelper.isToday(SpStore.getString(host.app, "lastCheckTime", "")) || download) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ("sso-download".equals(thread.getName())) {
                    thread.join(20000);
                    download = false;
                }
            }
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void offeredVersionIsDownloadedCheckedAndInstalledOncePerDay() throws Exception {
        offer(false, false);
        resultAndCheck(true);
        assertEquals("1.0.0.1", SpStore.getString(host.app, "installedVersion", null));
        assertTrue(new File(store, "cmcc-sso-1.0.0.1.zip").isFile());
        assertTrue(new File(store, "cmcc-sso-1.0.0.1.jar").isFile());
        assertTrue(new File(store, "libcmccsso-1.0.0.1.so").isFile());
        // The temporary download file is gone once the package is installed.
        assertFalse(new File(store, "sso-downing.jar.tmp").exists());
        new File(store, "cmcc-sso-1.0.0.1.zip").delete();
        // With the zip deleted, another result on the same day starts no new download, so the zip
        // is still absent after 500 ms.
        host.request(14);
        Thread.sleep(500);
        assertFalse(new File(store, "cmcc-sso-1.0.0.1.zip").exists());
    }

    @Test
    public void offerWithABadSignatureIsNotStored() throws Exception {
        offer(true, false);
        resultAndCheck(false);
        assertNull(SpStore.getString(host.app, "upgrade_info", null));
        assertFalse(store.exists());
    }

    @Test
    public void packageWithTheWrongHashIsDeletedAndNotInstalled() throws Exception {
        offer(false, true);
        resultAndCheck(true);
        assertTrue(store.isDirectory());
        assertEquals(0, store.list().length);
        assertNull(SpStore.getString(host.app, "installedVersion", null));
    }
}
