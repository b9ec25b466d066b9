/*
 * Answers a broadcast whose action is "android.jalrarel.INCOMING_CALL" by starting
 * MakeReceiveCallActivity in "receive" mode with the "native" stack extra, and keeps the last
 * received intent in a static field.
 */
package com.jalrarel.jalrarel.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrarel.jalrarel.app.MakeReceiveCallActivity;

public class IncomingCallReceiver extends BroadcastReceiver {
	private MakeReceiveCallActivity activity;
	public static Intent incomingCallIntent;
	@Override
	public void onReceive(Context context, Intent intent) {
		// This is stored before the action test, so every delivered intent lands here, even ones
		// whose action does not match.
		incomingCallIntent=intent;
		if (intent.getAction().equals("android.jalrarel.INCOMING_CALL")) {
			Intent call = new Intent(context, MakeReceiveCallActivity.class);
			call.putExtra("sipStack", "native");
			call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			call.putExtra("callOrReceive", "receive");
			
			context.startActivity(call);
		}

	}
}
