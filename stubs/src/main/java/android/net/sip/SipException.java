// Stand-in for android.net.sip.SipException (the android.net.sip API is not in android-all 35):
// the checked exception of the stand-in SIP stack in this package.
package android.net.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
