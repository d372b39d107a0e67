/*
 * A broadcast receiver whose onReceive ignores every intent it gets.
 */
package org.cocos2dx.lua.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnNetworkReceiver extends BroadcastReceiver  {	
      
    @Override  
    public void onReceive(Context context, Intent intent) {
    }
}
