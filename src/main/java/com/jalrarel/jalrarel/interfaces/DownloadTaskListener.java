/*
 * Callback receiving the file name once a download completes.
 */
package com.jalrarel.jalrarel.interfaces;

public interface DownloadTaskListener {
	public void onFileDownloadCompleted(String fileName);
}
