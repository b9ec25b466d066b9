// Stand-in for android.net.sip.SipAudioCall (the android.net.sip API is not in android-all 35):
// one audio call of the stand-in SipManager. It reports its state changes to its Listener, posted to
// the main Looper. When both ends run on the stand-in stack they are linked: answering establishes
// both, ending one ends the other (ending an unanswered incoming call gives the caller onCallBusy).
// Audio goes through the device's AudioManager (communication mode, speakerphone); no network.
package android.net.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

public class SipAudioCall {

    /** Error codes as android.net.sip.SipErrorCode: TIME_OUT and PEER_NOT_REACHABLE. */
    static final int ERROR_TIME_OUT = -5;
    static final int ERROR_PEER_NOT_REACHABLE = -7;

    /** Callbacks of a call; each one not overridden passes on to onChanged. */
    public static class Listener {

        public void onReadyToCall(SipAudioCall call) {
            onChanged(call);
        }

        public void onCalling(SipAudioCall call) {
            onChanged(call);
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
            onChanged(call);
        }

        public void onRingingBack(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallEstablished(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallEnded(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallBusy(SipAudioCall call) {
            onChanged(call);
        }

        public void onCallHeld(SipAudioCall call) {
            onChanged(call);
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }

        public void onChanged(SipAudioCall call) {
        }
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SipProfile peerProfile;
    private final boolean incoming;
    private Listener listener;
    /** The other end of the call when it runs on this stack. */
    private SipAudioCall farEnd;
    private boolean established = false;
    private boolean finished = false;
    private boolean muted = false;
    private boolean audioStarted = false;
    private Runnable timeout;

    SipAudioCall(Context context, SipProfile peerProfile, boolean incoming) {
        this.context = context;
        this.peerProfile = peerProfile;
        this.incoming = incoming;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Links an incoming call taken by the callee with the caller's call. */
    synchronized void linkTo(SipAudioCall callerCall) {
        farEnd = callerCall;
        synchronized (callerCall) {
            callerCall.farEnd = this;
        }
    }

    synchronized boolean isFinished() {
        return finished;
    }

    /** True while the call is established. */
    public synchronized boolean isInCall() {
        return established && !finished;
    }

    /** Answers an incoming call: both ends hear onCallEstablished. */
    public void answerCall(int timeout) throws SipException {
        SipAudioCall other;
        synchronized (this) {
            if (!incoming || finished) {
                throw new SipException("no incoming call to answer");
            }
            if (established) {
                return;
            }
            established = true;
            other = farEnd;
        }
        post(new Event() {
            @Override
            public void fire(Listener l) {
                l.onCallEstablished(SipAudioCall.this);
            }
        });
        if (other != null) {
            other.farEndAnswered();
        }
    }

    /** Ends (or, unanswered, rejects) the call: this end hears onCallEnded, so does the far end. */
    public void endCall() throws SipException {
        if (hangUp()) {
            post(new Event() {
                @Override
                public void fire(Listener l) {
                    l.onCallEnded(SipAudioCall.this);
                }
            });
        }
    }

    /** Starts the audio of an established call (communication mode of the AudioManager). */
    public void startAudio() {
        // This only switches the audio mode: unlike the real class, no call audio is sent or
        // played.
        synchronized (this) {
            if (!established || finished || audioStarted) {
                return;
            }
            audioStarted = true;
        }
        AudioManager audioManager = audioManager();
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public void setSpeakerMode(boolean speakerMode) {
        AudioManager audioManager = audioManager();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(speakerMode);
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    /** Mutes or unmutes this end's microphone for the call. */
    public synchronized void toggleMute() {
        // This only flips the flag, while the real class also mutes the call's microphone stream.
        muted = !muted;
    }

    // ---- driven by SipManager and by the far end ----

    void reportCalling() {
        post(new Event() {
            @Override
            public void fire(Listener l) {
                l.onCalling(SipAudioCall.this);
            }
        });
    }

    void reportRingingBack() {
        post(new Event() {
            @Override
            public void fire(Listener l) {
                l.onRingingBack(SipAudioCall.this);
            }
        });
    }

    void reportRinging() {
        post(new Event() {
            @Override
            public void fire(Listener l) {
                l.onRinging(SipAudioCall.this, peerProfile);
            }
        });
    }

    /** The call could not be set up. */
    void fail(final int errorCode, final String errorMessage) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finish();
        }
        post(new Event() {
            @Override
            public void fire(Listener l) {
                l.onError(SipAudioCall.this, errorCode, errorMessage);
            }
        });
    }

    /** An outgoing call that is not answered within the given seconds fails with TIME_OUT. */
    synchronized void startTimeout(int seconds) {
        if (seconds <= 0 || finished) {
            return;
        }
        timeout = new Runnable() {
            @Override
            public void run() {
                SipAudioCall other;
                synchronized (SipAudioCall.this) {
                    if (established || finished) {
                        return;
                    }
                    timeout = null;
                    finish();
                    other = farEnd;
                }
                if (other != null) {
                    other.farEndHungUp(false);
                }
                post(new Event() {
                    @Override
                    public void fire(Listener l) {
                        l.onError(SipAudioCall.this, ERROR_TIME_OUT, "no answer from " + peerProfile.getUriString());
                    }
                });
            }
        };
        handler.postDelayed(timeout, seconds * 1000L);
    }

    private void farEndAnswered() {
        synchronized (this) {
            if (finished || established) {
                return;
            }
            established = true;
            cancelTimeout();
        }
        post(new Event() {
            @Override
            public void fire(Listener l) {
                l.onCallEstablished(SipAudioCall.this);
            }
        });
    }

    private void farEndHungUp(final boolean busy) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finish();
        }
        post(new Event() {
            @Override
            public void fire(Listener l) {
                if (busy) {
                    l.onCallBusy(SipAudioCall.this);
                } else {
                    l.onCallEnded(SipAudioCall.this);
                }
            }
        });
    }

    /** Ends this end and tells the far end; false when the call had already ended. */
    private boolean hangUp() {
        SipAudioCall other;
        boolean rejected;
        synchronized (this) {
            if (finished) {
                return false;
            }
            rejected = incoming && !established;
            finish();
            other = farEnd;
        }
        if (other != null) {
            other.farEndHungUp(rejected);
        }
        return true;
    }

    /** Called holding the lock. */
    private void finish() {
        boolean stopAudio = audioStarted;
        finished = true;
        established = false;
        audioStarted = false;
        cancelTimeout();
        if (stopAudio) {
            AudioManager audioManager = audioManager();
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    private void cancelTimeout() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
    }

    private AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private interface Event {
        void fire(Listener l);
    }

    /** Runs the event on the main Looper with the listener set at that time. */
    private void post(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Listener l;
                synchronized (SipAudioCall.this) {
                    l = listener;
                }
                if (l != null) {
                    event.fire(l);
                }
            }
        });
    }
}
