package com.jalrarel.jalrarel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalrarel.jalrarel.app.RegisterActivity;
import com.jalrarel.jalrarel.data.IncomingVerificationEvent;

import de.greenrobot.event.EventBus;

/**
 * Catches the number of an incoming call while the user registers, for the missed-call
 * verification: the number is kept in RegisterActivity.incomingPhoneNumber and posted as an
 * IncomingVerificationEvent of type "incoming call number". Registered in the manifest for
 * android.intent.action.PHONE_STATE and disabled once registration is done.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            return;
        }
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (incomingNumber == null || incomingNumber.length() == 0) {
            return;
        }
        RegisterActivity.incomingPhoneNumber = incomingNumber;
        EventBus.getDefault().post(new IncomingVerificationEvent(incomingNumber, "incoming call number"));
    }
}
