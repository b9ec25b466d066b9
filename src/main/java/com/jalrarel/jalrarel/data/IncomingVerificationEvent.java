/*
 * Mutable holder for a verification event: one string carrying either a phone number or SMS text,
 * plus a type; it has no equals or hashCode, so instances compare by identity.
 */
package com.jalrarel.jalrarel.data;

public class IncomingVerificationEvent {

    private String phoneNumberOrSMS;
    private String type;

    public IncomingVerificationEvent(String phoneNumberOrSMS, String type) {
        this.phoneNumberOrSMS = phoneNumberOrSMS;
        this.type = type;
    }

    public String getPhoneNumberOrSMS() {
        return phoneNumberOrSMS;
    }

    public void setPhoneNumberOrSMS(String phoneNumberOrSMS) {
        this.phoneNumberOrSMS = phoneNumberOrSMS;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
