/*
 * Lists the possible results of sending a verification code, including SMS and missed-call
 * outcomes.
 */
package com.jalrarel.jalrarel.enums;

public enum ECodeVerification {
    SMS_SENT,
    CANNOT_SAVE_CODE,
    INVALID_NUMBER,
    CANNOT_SEND,
    UNKNOWN_ERROR,
    ALREADY_SENT,
    ALREADY_IN_USE,
    MISSED_CALL_SENT
}
