package com.jalrarel.jalrarel.service;

import android.app.Service;
import android.content.Intent;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.IBinder;

import com.jalrarel.jalrarel.data.SIPServerConnection;
import com.jalrarel.jalrarel.voip.IncomingCallReceiver;

/**
 * Keeps the user's SIP profile registered for calls. The profile, the manager and the receiver for
 * incoming calls are shared statics: SIPServerConnection fills them in, MakeReceiveCallActivity
 * uses them.
 */
public class SIPService extends Service {

    public static SipProfile sipProfile;
    public static SipManager sipManager;
    public static IncomingCallReceiver callReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // registerSIPService registers a new incoming-call receiver each time; drop the one of an
        // earlier start so an incoming call opens one call screen.
        unregisterCallReceiver();
        SIPServerConnection.getInstance().registerSIPService(this);
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterCallReceiver();
        if (sipManager != null && sipProfile != null) {
            try {
                sipManager.close(sipProfile.getUriString());
            } catch (SipException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private void unregisterCallReceiver() {
        if (callReceiver != null) {
            try {
                unregisterReceiver(callReceiver);
            } catch (IllegalArgumentException e) {
                // It was registered on another context, or is already gone.
            }
            callReceiver = null;
        }
    }
}
