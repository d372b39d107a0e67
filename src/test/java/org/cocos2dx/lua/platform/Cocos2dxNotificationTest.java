/*
 * Checks that Cocos2dxNotification.doNotify posts a notification under the given id. The
 * notification must carry the given title, text and ticker, use the app's notification_icon
 * drawable as its small icon, and have a content intent that opens the named activity class.
 */
package org.cocos2dx.lua.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxNotificationTest {

    @Test
    public void postsNotificationOpeningActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Cocos2dxNotification.doNotify(activity, "Energy full", "Come back and play", "Energy!",
                "org.cocos2dx.lua.AppActivity", 11);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id 11 passed to doNotify is the key for this lookup; another id would give no
        // notification.
        Notification notification = shadowOf(manager).getNotification(11);
        assertEquals("Energy full", shadowOf(notification).getContentTitle());
        assertEquals("Come back and play", shadowOf(notification).getContentText());
        assertEquals("Energy!", notification.tickerText);
        int icon = activity.getResources().getIdentifier("notification_icon", "drawable", "org.cocos2dx.lua");
        // Proves the drawable exists, so the icon check below cannot pass as 0 equals 0.
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
        // Gets the Intent wrapped inside the notification's PendingIntent.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("org.cocos2dx.lua.AppActivity", opened.getComponent().getClassName());
    }
}
