/*
 * Callback pair receiving either a finished Smack XMPP connection or an Apache HTTP response.
 */
package com.jalrarel.jalrarel.interfaces;

import org.apache.http.HttpResponse;
import org.jivesoftware.smack.AbstractXMPPConnection;

public interface BaseAsyncTaskListener {
	public void onTaskCompleted(AbstractXMPPConnection connection);

	public void onResponse(HttpResponse response);
}
