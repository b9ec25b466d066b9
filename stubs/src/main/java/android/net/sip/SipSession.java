// Stand-in for android.net.sip.SipSession (not in android-all 35): the session of one incoming
// call as the stand-in SipManager.getSessionFor(Intent) hands it out; it knows the caller.
package android.net.sip;

public class SipSession {

    private final SipProfile peerProfile;

    SipSession(SipProfile peerProfile) {
        this.peerProfile = peerProfile;
    }

    /** The other party of the call: for an incoming call, the caller. */
    public SipProfile getPeerProfile() {
        return peerProfile;
    }
}
