package com.cmcc.sso.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.cmcc.sso.auth.AuthUtils;
import com.cmcc.sso.values.ResString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalCommandsTest extends ServiceTestBase {

    @Test
    public void cancelAnswers102301WithItsText() throws Exception {
        Bundle result = send(command(14, "appid", "12345678"));
        assertEquals(102301, result.getInt("resultCode"));
        assertEquals(ResString.str_user_cancellogin, result.getString("resultString"));
    }

    @Test
    public void ssoStateReturnsTheStoredAccounts() throws Exception {
        assertNull(send(command(7, "appid", "12345678")).getString("userlist"));
        AuthUtils.updateUserInfo(RuntimeEnvironment.getApplication(), "13800000001", "p1", true, 0, "gba");
        Bundle result = send(command(7, "appid", "12345678"));
        assertEquals(102000, result.getInt("resultCode"));
        assertEquals(AuthUtils.getUsername(RuntimeEnvironment.getApplication()), result.getString("userlist"));
    }
}
