/*
 * Broadcast receiver whose onReceive reads the incoming intent's action and takes no further step
 * with it.
 */
package com.jalrarel.jalrarel.receivers.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
    }
}
