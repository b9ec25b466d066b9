/*
 * Integer delivery-status codes for chat messages, covering sending to the server, server receipt,
 * delivery, resending and the file-transfer steps.
 */
package com.jalrarel.jalrarel.data;

public class ChatCodes {
    //delivery statuses for messages
    public static final int DS_RECEIVED_OR_DELIVERED = 0;
    public static final int DS_RECEIVED_BY_SERVER = 1;
    public static final int DS_SENT_TO_SERVER = 2;
    public static final int DS_TO_BE_RESENT = 3;
    public static final int DS_FILE_SENT_TO_SERVER = 4;
    public static final int DS_FILE_RECEIVED_BY_SERVER = 5;
    public static final int DS_TO_FILE_NOTICE_SENT = 6;

}
