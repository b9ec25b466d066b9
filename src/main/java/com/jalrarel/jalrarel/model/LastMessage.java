package com.jalrarel.jalrarel.model;

import io.realm.RealmObject;

/**
 * The newest message of one conversation (at most one row per jid), shown in the chats list.
 * Same fields as MessageFromChat; stored objects are LastMessageRealmProxy instances whose
 * accessors read and write the table row.
 */
public class LastMessage extends RealmObject {

    private String jid;
    private String message;
    private String time;
    private String sentOrReceived;
    private String readStatus;
    private int type;
    private int sentStatus;
    private String messageID;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSentOrReceived() {
        return sentOrReceived;
    }

    public void setSentOrReceived(String sentOrReceived) {
        this.sentOrReceived = sentOrReceived;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(int sentStatus) {
        this.sentStatus = sentStatus;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }
}
