/*
 * Single no-argument callback signalling that the chat window activity opened.
 */
package com.jalrarel.jalrarel.interfaces;

public interface ChatWindowActivityListener {
	public void onChatWindowActivityOpen();
}
