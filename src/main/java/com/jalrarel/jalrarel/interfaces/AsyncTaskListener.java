/*
 * Callback pair for background tasks: one receives a finished XMPP connection, the other an HTTP
 * response for registration.
 */
package com.jalrarel.jalrarel.interfaces;

import org.apache.http.HttpResponse;
import org.jivesoftware.smack.AbstractXMPPConnection;

public interface AsyncTaskListener {
	public void onTaskCompleted(AbstractXMPPConnection connection);

	public void onRegisterTaskCompleted(HttpResponse response);
}
