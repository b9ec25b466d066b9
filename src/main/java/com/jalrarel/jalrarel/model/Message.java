/*
 * Declares six private string fields describing a chat message; it has no methods.
 */
package com.jalrarel.jalrarel.model;

public class Message {

    private String
            message;
    private String
            date;
    private String
            time;
    private String
            sentOrReceived;
    private String
            readStatus;
    private String
            jid;

}
