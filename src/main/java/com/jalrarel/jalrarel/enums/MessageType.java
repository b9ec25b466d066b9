/*
 * Enumerates message kinds, each holding a fixed integer code from 0 to 9 that getType returns.
 */
package com.jalrarel.jalrarel.enums;

public enum MessageType {
    Normal(0),
    Image(1),
    Video(2),
    Map(3),
    Audio(4),
    Presence(5),
    Location(6),
    Sticker(7),
    GroupChat(8),
    Contact(9);

    private final int type;


    public int getType() {
        return type;
    }

    MessageType(int newType) {
        type = newType;
    }
}
