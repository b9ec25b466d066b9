// Stand-in for android.net.sip.SipManager (the android.net.sip API is not in android-all 35).
// A plain in-process replacement for the phone's SIP stack, no network:
// - open(profile, incomingCallIntent, listener) registers the profile with the stack's one
//   registrar, shared by every SipManager of the process, and reports onRegistering and then
//   onRegistrationDone to the registration listener (posted to the main Looper).
// - makeAudioCall(local, peer, ...) to a profile that is open on this stack rings it: the callee's
//   incoming-call PendingIntent is sent with the extras below, the caller's listener hears
//   onCalling and onRingingBack, and the call is established when the callee's call is answered.
//   A peer that is not open gets onError(PEER_NOT_REACHABLE, -7); no answer within the timeout
//   gets onError(TIME_OUT, -5).
// - The incoming-call intent carries the call id in EXTRA_CALL_ID ("android:sipCallID") and the
//   caller's profile URI ("sip:user@domain") in EXTRA_CALLER ("android:sipCaller").
//   getSessionFor(intent) and takeAudioCall(intent, listener) read the caller from EXTRA_CALLER, so an
//   intent built by hand with these two extras also works (its call then has no far end on the stack).
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SipManager {

    /** Extra of the incoming-call intent: the id of the call. */
    public static final String EXTRA_CALL_ID = "android:sipCallID";
    /** Extra of the incoming-call intent (this stand-in's own): the caller's profile URI. */
    public static final String EXTRA_CALLER = "android:sipCaller";

    private static final long REGISTRATION_EXPIRY_SECONDS = 3600;

    /** The registrar: profiles opened on this stack, by URI. */
    private static final Map<String, Registration> registrations = new HashMap<>();
    /** Outgoing calls that rang a profile on this stack, by call id, for the callee's takeAudioCall. */
    private static final Map<String, SipAudioCall> ringingCalls = new HashMap<>();
    private static int callCounter = 0;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, SipRegistrationListener> registrationListeners = new HashMap<>();

    private static class Registration {
        final SipManager manager;
        final SipProfile profile;
        final PendingIntent incomingCallIntent;

        Registration(SipManager manager, SipProfile profile, PendingIntent incomingCallIntent) {
            this.manager = manager;
            this.profile = profile;
            this.incomingCallIntent = incomingCallIntent;
        }
    }

    private SipManager(Context context) {
        this.context = context;
    }

    /**
     * This always gives a manager, while the real newInstance gives null on a device without SIP
     * support.
     */
    public static SipManager newInstance(Context context) {
        Context appContext = context.getApplicationContext();
        return new SipManager(appContext != null ? appContext : context);
    }

    private static String key(SipProfile profile) {
        return profile.getUriString().toLowerCase(Locale.ROOT);
    }

    private static SipProfile parse(String uri, String what) throws SipException {
        try {
            return SipProfile.fromUriString(uri);
        } catch (ParseException e) {
            throw new SipException("invalid " + what + " URI: " + uri, e);
        }
    }

    /**
     * The listener that open() uses when it is given none.
     */
    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener) throws SipException {
        SipProfile profile = parse(localProfileUri, "local profile");
        synchronized (this) {
            registrationListeners.put(key(profile), listener);
        }
    }

    /**
     * Registers the profile; incoming calls for it are announced by sending incomingCallPendingIntent
     * with EXTRA_CALL_ID and EXTRA_CALLER filled in.
     */
    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent, SipRegistrationListener listener) throws SipException {
        if (localProfile == null) {
            throw new SipException("no local profile");
        }
        final String uri = localProfile.getUriString();
        synchronized (SipManager.class) {
            registrations.put(key(localProfile), new Registration(this, localProfile, incomingCallPendingIntent));
        }
        final SipRegistrationListener registrationListener;
        if (listener != null) {
            registrationListener = listener;
        } else {
            synchronized (this) {
                registrationListener = registrationListeners.get(key(localProfile));
            }
        }
        // Registration always succeeds here and onRegistrationFailed is never sent, unlike the
        // real stack.
        if (registrationListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    registrationListener.onRegistering(uri);
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    registrationListener.onRegistrationDone(uri, REGISTRATION_EXPIRY_SECONDS);
                }
            });
        }
    }

    /** Unregisters the profile if this manager opened it. */
    public void close(String localProfileUri) throws SipException {
        SipProfile profile = parse(localProfileUri, "local profile");
        synchronized (SipManager.class) {
            Registration registration = registrations.get(key(profile));
            if (registration != null && registration.manager == this) {
                registrations.remove(key(profile));
            }
        }
        synchronized (this) {
            registrationListeners.remove(key(profile));
        }
    }

    /**
     * Places a call from localProfileUri to peerProfileUri ("sip:" optional); timeout in seconds
     * for the peer to answer, none when zero or less.
     */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, SipAudioCall.Listener listener, int timeout) throws SipException {
        SipProfile local = parse(localProfileUri, "local profile");
        SipProfile peer = parse(peerProfileUri, "peer profile");
        SipAudioCall call = new SipAudioCall(context, peer, false);
        call.setListener(listener);
        call.reportCalling();

        Registration callee;
        String callId;
        synchronized (SipManager.class) {
            callee = registrations.get(key(peer));
            callId = "call-" + (++callCounter);
            if (callee != null) {
                ringingCalls.put(callId, call);
            }
        }
        if (callee == null || callee.incomingCallIntent == null) {
            call.fail(SipAudioCall.ERROR_PEER_NOT_REACHABLE, "peer not registered: " + peer.getUriString());
            return call;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(EXTRA_CALL_ID, callId);
        fillIn.putExtra(EXTRA_CALLER, local.getUriString());
        try {
            callee.incomingCallIntent.send(callee.manager.context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            synchronized (SipManager.class) {
                ringingCalls.remove(callId);
            }
            call.fail(SipAudioCall.ERROR_PEER_NOT_REACHABLE, "peer cannot take calls: " + peer.getUriString());
            return call;
        }
        call.reportRingingBack();
        call.startTimeout(timeout);
        return call;
    }

    /**
     * The call announced by an incoming-call intent; its peer profile is the caller from
     * EXTRA_CALLER. Answer it with answerCall.
     */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        String callId = callIdOf(incomingCallIntent);
        SipProfile caller = callerOf(incomingCallIntent);
        SipAudioCall callerCall;
        synchronized (SipManager.class) {
            callerCall = ringingCalls.get(callId);
        }
        if (callerCall != null && callerCall.isFinished()) {
            throw new SipException("call " + callId + " has already ended");
        }
        SipAudioCall call = new SipAudioCall(context, caller, true);
        call.setListener(listener);
        if (callerCall != null) {
            call.linkTo(callerCall);
        }
        call.reportRinging();
        return call;
    }

    /** The session of the incoming call announced by the intent; its peer profile is the caller. */
    public SipSession getSessionFor(Intent incomingCallIntent) throws SipException {
        callIdOf(incomingCallIntent);
        return new SipSession(callerOf(incomingCallIntent));
    }

    private static String callIdOf(Intent intent) throws SipException {
        String callId = intent == null ? null : intent.getStringExtra(EXTRA_CALL_ID);
        if (callId == null) {
            throw new SipException("not an incoming-call intent (no " + EXTRA_CALL_ID + ")");
        }
        return callId;
    }

    private static SipProfile callerOf(Intent intent) throws SipException {
        String caller = intent == null ? null : intent.getStringExtra(EXTRA_CALLER);
        if (caller == null) {
            throw new SipException("not an incoming-call intent (no " + EXTRA_CALLER + ")");
        }
        return parse(caller, "caller");
    }
}
