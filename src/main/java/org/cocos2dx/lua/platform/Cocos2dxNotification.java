package org.cocos2dx.lua.platform;

import android.content.Context;

public class Cocos2dxNotification {
    public static void doNotify(Context context, String title, String content, String tick, String activity, int notifyId)
    {
        // getIdentifier gives 0 when the app has no notification_icon drawable.
        int resIcon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
    }
}
