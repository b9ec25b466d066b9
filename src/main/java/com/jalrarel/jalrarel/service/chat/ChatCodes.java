/*
 * Integer codes: chat states run from -1 (unknown) to 4 (composing); chat types are 1 and 2.
 */
package com.jalrarel.jalrarel.service.chat;

public interface ChatCodes {
    int CHATSTATE_UNKNOWN = -1;
    int CHATSTATE_GONE = 0;
    int CHATSTATE_INACTIVE = 1;
    int CHATSTATE_ACTIVE = 2;
    int CHATSTATE_PAUSED = 3;
    int CHATSTATE_COMPOSING = 4;

    int CHAT_SINGLE = 1;
    int CHAT_MULTI = 2;
}
