/*
 * Callbacks a chat layer invokes when a chat is created, updated, messaged or changes state.
 */
package com.jalrarel.jalrarel.service.chat;

public interface ChatListener {

    void chatCreated(Chat chat, boolean locallyCreated);

    void chatUpdated(Chat chat);

    void processMessage(Chat chat, ChatMessage message);

    void chatStateChanged(Chat chat);
}
