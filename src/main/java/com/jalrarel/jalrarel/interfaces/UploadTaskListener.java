/*
 * Callback receiving the Apache HTTP response once a file upload completes.
 */
package com.jalrarel.jalrarel.interfaces;

import org.apache.http.HttpResponse;

public interface UploadTaskListener {
	public void onFileUploadCompleted(HttpResponse response);
}
