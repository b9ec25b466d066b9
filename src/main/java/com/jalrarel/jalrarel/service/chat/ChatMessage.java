/*
 * Read-only accessors for a message's sender, text, date and MessageType.
 */
package com.jalrarel.jalrarel.service.chat;

import java.util.Date;

public interface ChatMessage {
    String getFrom();

    String getText();

    Date getDate();

    MessageType getType();
}
