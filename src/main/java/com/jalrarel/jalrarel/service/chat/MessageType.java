/*
 * Kinds of message: single-user, multi-user, user state, info and unknown.
 */
package com.jalrarel.jalrarel.service.chat;

public enum MessageType {
    SingleUserChat,
    MultiUserChat,
    UserState,
    Info,
    Unknown
}
