/*
 * Posts a notification that opens the named activity of this app when tapped and dismisses itself.
 */
package org.cocos2dx.lua.platform;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Cocos2dxNotification {
    public static void doNotify(Context context, String title, String content, String tick, String activity, int notifyId)
    {
        // Looks up the drawable named notification_icon at run time, and the id is 0 if the app
        // has none.
        int resIcon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        Intent intent = new Intent();
        intent.setClassName(context, activity);
        // notifyId is both the request code and the notification id, so a later call with the same
        // id replaces this notification and updates the pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(resIcon)
                .setTicker(tick)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyId, notification);
    }
}
