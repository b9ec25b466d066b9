/*
 * Broadcast receiver whose onReceive reads the incoming intent's action and then does nothing more
 * with it.
 */
package com.jalrarel.jalrarel.receivers.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RegistrationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
    }
}
