package com.vallerio.bt_bulb.utils;

import android.content.Context;

import com.vallerio.bt_bulb.AppTestCase;
import com.vallerio.bt_bulb.web.AccountClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppPrefsTest extends AppTestCase {

    @Test
    public void loggedInFollowsTheStoredTokenAndClearLogsOut() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AppPrefs.Injector.isLoggedIn(context));
        AppPrefs.Injector.saveToken(context, "t-1");
        AppPrefs.Injector.setUserName(context, "Ann");
        assertTrue(AppPrefs.Injector.isLoggedIn(context));
        AccountClient.getApi().getUser().toBlocking().single();
        assertEquals("t-1", server.last("POST", "/getUser").token);

        AppPrefs.Account.clear(context);
        assertFalse(AppPrefs.Injector.isLoggedIn(context));
        assertEquals("", AppPrefs.Injector.getUserName(context));
        AccountClient.getApi().getUser().toBlocking().single();
        assertNull(server.last("POST", "/getUser").token);
    }

    @Test
    public void ratingTimeStartsAtZeroNotMinusOne() {
        assertEquals(0, AppPrefs.getLastRatingTime(RuntimeEnvironment.getApplication()));
    }
}
