/*
 * Mutable value object pairing an SMS event type with its verification code, whose equality and
 * hash are computed from those two fields.
 */
package com.jalrarel.jalrarel.data;

public class IncomingSMSEvent {

    private String type;
    private String verificationCode;

    public IncomingSMSEvent(String type, String verificationCode) {
        this.type = type;
        this.verificationCode = verificationCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IncomingSMSEvent)) return false;

        IncomingSMSEvent that = (IncomingSMSEvent) o;

        // Equal when type and verificationCode each match, with two nulls counting as a match; the
        // instanceof check lets a subclass instance compare equal.
        return !(type != null ? !type.equals(that.type) : that.type != null) &&
                !(verificationCode != null ? !verificationCode.equals(that.verificationCode) : that.verificationCode != null);

    }

    @Override
    public int hashCode() {
        // A null field contributes 0, so equal events share a hash; setters change the hash, so
        // don't mutate an event held in a hash-based collection.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (verificationCode != null ? verificationCode.hashCode() : 0);
        return result;
    }
}
