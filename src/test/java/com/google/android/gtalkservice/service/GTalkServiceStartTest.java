package com.google.android.gtalkservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.provider.Im;

import com.google.android.gtalkservice.IGTalkService;
import com.google.android.gtalkservice.IImSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

/** The host starts the service, which signs the device's primary account in by itself. */
@RunWith(RobolectricTestRunner.class)
public class GTalkServiceStartTest {
    @Rule
    public final Device device = new Device();

    @Test
    public void startedServiceSignsThePrimaryAccountIn() throws Exception {
        // The service connects the primary account with no client call.
        assertTrue(device.await(() -> !device.broadcasts(Device.CONNECTED).isEmpty(), 10000));
        Intent connected = device.broadcasts(Device.CONNECTED).get(0);
        assertEquals("alice@localhost", connected.getStringExtra("account"));

        // The IM app signs its session in on that connection.
        IGTalkService gtalk = device.gtalk();
        IImSession session = gtalk.getDefaultConnection().getDefaultImSession();
        assertEquals("alice@localhost", session.getUsername());
        session.login("alice@localhost", null, true);
        assertTrue(device.await(() -> session.getConnectionState().isOnline(), 10000));
        assertEquals(connected.getStringExtra("resource"),
                gtalk.getDefaultConnection().getJid().split("/")[1]);
        Cursor c = device.service().getContentResolver().query(Im.Account.CONTENT_URI,
                new String[] { "username" }, "_id=? AND active=1",
                new String[] { String.valueOf(session.getAccountId()) }, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("alice@localhost", c.getString(0));
        } finally {
            c.close();
        }
    }
}
