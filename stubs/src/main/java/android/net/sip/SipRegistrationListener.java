// Stand-in for android.net.sip.SipRegistrationListener (not in android-all 35): told by the
// stand-in SipManager how the registration of a local profile goes.
package android.net.sip;

public interface SipRegistrationListener {

    /** The registration of the local profile has started. */
    void onRegistering(String localProfileUri);

    /** The local profile is registered; expiryTime is the registration's lifetime in seconds. */
    void onRegistrationDone(String localProfileUri, long expiryTime);

    /** The registration failed. */
    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
