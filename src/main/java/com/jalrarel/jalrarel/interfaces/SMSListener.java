/*
 * Callbacks delivering a number from a received SMS and a Context to set up with.
 */
package com.jalrarel.jalrarel.interfaces;

import android.content.Context;

public interface SMSListener {
	public void onSmsReceived(String number);
	public void onContextSetup(Context context);
}
