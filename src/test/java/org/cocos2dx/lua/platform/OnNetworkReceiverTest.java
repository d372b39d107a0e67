/*
 * Checks that the manifest registers exactly one receiver, OnNetworkReceiver, for
 * CONNECTIVITY_ACTION. It then delivers that broadcast to make sure handling it does not throw.
 */
package org.cocos2dx.lua.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnNetworkReceiverTest {

    @Test
    public void manifestRegistersReceiverForConnectivityChange() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        assertEquals(1, receivers.size());
        assertEquals(OnNetworkReceiver.class, receivers.get(0).getClass());

        // Delivery runs on the main looper, so idling it below is what actually calls onReceive;
        // an exception there fails the test.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
