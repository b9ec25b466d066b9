/*
 * Android service that returns null from onBind, so clients cannot bind to it.
 */
package com.jalrarel.jalrarel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XMPPServerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
