/*
 * Abstract base for a chat session: subclasses supply type, thread, identifier, sending, closing
 * and isMe, while the base keeps a chat-state code starting at CHATSTATE_UNKNOWN and offers
 * default init and subject.
 */
package com.jalrarel.jalrarel.service.chat;

public abstract class Chat implements ChatCodes {

    private int mChatState = CHATSTATE_UNKNOWN;

    public abstract int getChatType();

    public abstract String getThreadID();

    public abstract String getIdentifier();

    public abstract void sendMessage(String recipient, String text);

    /**
     * Sends to this chat's own identifier.
     */
    public void sendMessage(String text) {
        sendMessage(getIdentifier(), text);
    }

    public void updateChatState(int state) {
        mChatState = state;
    }

    public abstract void close();

    int getChatState() {
        return mChatState;
    }

    public boolean init() {
        return true;
    }

    public String getSubject() {
        return null;
    }

    public abstract boolean isMe(String jid);
}
