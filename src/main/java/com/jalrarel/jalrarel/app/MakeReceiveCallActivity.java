/*
 * Runs a full-screen call screen that either places an outgoing SIP call or answers an incoming
 * one, chosen by the "callOrReceive" intent extra. onCreate first finds the peer's user name: from
 * the "userName" extra when calling, or from the pending session of
 * IncomingCallReceiver.incomingCallIntent when receiving, where it also starts the default
 * ringtone. It then loads the peer's picture and display name from "Messages.realm" and calls
 * makeOrHandleCall. For the "native" stack that method builds the shared static listener and
 * starts or takes the call through SIPService.sipManager, storing it in call for the answer and
 * reject buttons.
 */
package com.jalrarel.jalrarel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.service.SIPService;
import com.jalrarel.jalrarel.util.RoundImage;
import com.jalrarel.jalrarel.voip.IncomingCallReceiver;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.text.ParseException;

public class MakeReceiveCallActivity extends ActionBarActivity {

    /**
     * Static, so it is shared by every instance of this screen, and each makeOrHandleCall run on
     * the native stack replaces it; startAudioCallListenerIfNotStarted builds it only when it is
     * still null.
     */
    public static SipAudioCall.Listener listener;
    /**
     * Stays null when the stack is not "native" or when making or taking the call throws
     * SipException, so both button handlers check it first.
     */
    public SipAudioCall call = null;
    private ActionBar actionBar;
    private String sipAddress = null;
    private String userName = null;
    private TextView tvFriendName;
    private String friendName;
    private Realm realm;
    private RealmQuery<User> query;
    private ImageView ivProfilePic;
    private String filePath;
    private RoundImage roundedImage;
    private Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_receive_call);

        actionBar = getSupportActionBar();
        actionBar.hide();

        // The intent must carry "callOrReceive" and "sipStack"; any value other than "call" is
        // handled as an incoming call.
        if (getIntent().getStringExtra("callOrReceive").equals("call")) {
            userName = getIntent().getStringExtra("userName");
            // Outgoing calls have nothing to answer, so the answer button is hidden and only
            // reject remains.
            findViewById(R.id.iv_make_receive_call_activity_controls_answer_call).setVisibility(View.GONE);
        } else {
            try {
                if (ringtone == null)
                    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
                if (ringtone != null && !ringtone.isPlaying())
                    ringtone.play();
                // If getSessionFor throws, userName stays null and every JID built below becomes
                // "null@chat-host.example", which matches no friend.
                userName = SIPService.sipManager.getSessionFor(IncomingCallReceiver.incomingCallIntent).getPeerProfile().getUserName();
            } catch (SipException e) {
                e.printStackTrace();
            }
        }

        // sipAddress is the callee passed to makeAudioCall, so it is only needed for outgoing
        // calls on the native stack.
        if (getIntent().getStringExtra("sipStack").equals("native") && getIntent().getStringExtra("callOrReceive").equals("call")) {
            sipAddress = userName + "@chat-host.example";
        }

        Bitmap bm = null;
        realm = Realm.getInstance(this, "Messages.realm");
        query = realm.where(User.class);
        // Friend rows are keyed by the full JID, so user name "bob" is looked up as
        // "bob@chat-host.example".
        RealmQuery<Friend> friendQuery = realm.where(Friend.class).equalTo("jid", userName + "@chat-host.example");
        if (friendQuery != null && friendQuery.findAll().size() > 0) {
            Friend friend = friendQuery.findFirst();
            filePath = friend.getProfilePic();
            File imgFile = new File(filePath);
            if (imgFile.exists()) {
                findViewById(R.id.iv_profile_pic_profile_activity).setClickable(true);
                bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            } else {
                // A stored path whose file no longer exists falls back to the bundled picture, as
                // does a missing friend row.
                bm = BitmapFactory.decodeResource(getResources(), R.drawable.nature);
            }
        } else {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.nature);
        }
        // The friend's fields have already been read and the bitmap decoded, so nothing below
        // touches this Realm instance.
        realm.close();

        roundedImage = new RoundImage(bm);
        ivProfilePic = (ImageView) findViewById(R.id.iv_profile_pic_profile_activity);
        ivProfilePic.setImageDrawable(roundedImage);

        getIntent().getExtras();

        Window window = this.getWindow();
        // These flags show the call over the lock screen, wake and keep the display on, and ignore
        // touches from the cheek during the call.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // Null when no Friend row has this JID; the name view then shows nothing.
        friendName = getDisplayName(userName + "@chat-host.example");

        tvFriendName = (TextView) findViewById(R.id.tv_make_receive_call_activity_friend_name);

        tvFriendName.setText(friendName);

        // Must run before the buttons are used, because it is what sets call.
        makeOrHandleCall();

        findViewById(R.id.iv_make_receive_call_activity_controls_answer_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On an outgoing call this button is already hidden, so a tap only reaches here
                // for incoming calls; either way the button hides afterwards.
                if (getIntent().getStringExtra("callOrReceive").equals("receive")) {
                    try {
                        // The argument is a timeout in seconds. call is null when takeAudioCall
                        // failed, e.g. the caller hung up first.
                        if (call != null)
                            call.answerCall(30);
                    } catch (SipException e) {
                        e.printStackTrace();
                    }
                }
                findViewById(R.id.iv_make_receive_call_activity_controls_answer_call).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.iv_make_receive_call_activity_controls_reject_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject also serves as hang-up: it silences ringing, ends the call if one exists
                // and closes the screen.
                if (ringtone != null && ringtone.isPlaying())
                    ringtone.stop();
                try {
                    if (call != null)
                        call.endCall();
                } catch (SipException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }

    /**
     * Creating the listener here is not free: makeOrHandleCall also places or takes a call, using
     * this activity's intent.
     */
    public SipAudioCall.Listener startAudioCallListenerIfNotStarted() {
        if (listener == null)
            makeOrHandleCall();
        return listener;
    }

    private void makeOrHandleCall() {
        // For any other stack no SIP call is made; only the volume keys are pointed at the
        // voice-call stream.
        if (getIntent().getStringExtra("sipStack").equals("native")) {
            listener = new SipAudioCall.Listener() {
                @Override
                public void onReadyToCall(SipAudioCall call) {
                }

                @Override
                public void onCalling(SipAudioCall call) {
                    Log.e("CALL STATUS", "calling");
                }

                @Override
                public void onRinging(SipAudioCall call, SipProfile caller) {
                    Log.e("CALL STATUS", "ringing");
                    if (getIntent().getStringExtra("callOrReceive").equals("receive")) {
                    }
                }

                @Override
                public void onRingingBack(SipAudioCall call) {
                    Log.e("CALL STATUS", "ringing back");
                }

                @Override
                public void onCallEstablished(SipAudioCall call) {
                    Log.e("CALL STATUS", "call established");
                    if (ringtone != null && ringtone.isPlaying())
                        ringtone.stop();
                    call.startAudio();
                    call.setSpeakerMode(true);
                    if (call.isMuted()) {
                        call.toggleMute();
                    }
                }

                @Override
                public void onCallEnded(SipAudioCall call) {
                    // Only the ringtone is stopped here; the screen stays open until reject is
                    // pressed.
                    Log.e("CALL STATUS", "call ended");
                    if (ringtone != null && ringtone.isPlaying())
                        ringtone.stop();
                }

                @Override
                public void onCallBusy(SipAudioCall call) {
                    Log.e("CALL STATUS", "call busy");
                }

                @Override
                public void onCallHeld(SipAudioCall call) {
                    Log.e("CALL STATUS", "call held");
                }

                @Override
                public void onError(SipAudioCall call, int errorCode, String errorMessage) {
                    Log.e("CALL STATUS", "error");
                }

                @Override
                public void onChanged(SipAudioCall call) {

                }
            };
            try {
                if (getIntent().getStringExtra("callOrReceive").equals("call")) {
                    String sipProfileUri = SIPService.sipProfile.getUriString();
                    // An empty URI from SIPService's profile is rebuilt locally so that
                    // makeAudioCall still gets a caller address.
                    if(sipProfileUri == null || sipProfileUri.equals("") || sipProfileUri.length() < 1) {
                        // Rebuild the local profile URI from the stored user credentials
                        Realm realm = Realm.getInstance(this, "Messages.realm");
                        RealmResults<User> loggedInUser = realm.where(User.class).findAll();
                        // Uses the first User row as the logged-in account, so at least one row
                        // must exist or get(0) throws.
                        String sipUserNameAndDomain = loggedInUser.get(0).getJid();
                        // The password is kept encrypted in Realm and decrypted with the app's
                        // SecurePreferences store.
                        String sipUserPassword = new SecurePreferences(this, "jalrarel_prefs", "PREFS_SECRET_KEY", true).decrypt(loggedInUser.get(0).getPassword());
                        realm.close();
                        try {
                            // The JID's part before "@" becomes the SIP user name. For example,
                            // "alice@x" gives "alice" on chat-host.example.
                            SipProfile.Builder builder = new SipProfile.Builder(sipUserNameAndDomain.split("\\@")[0], "chat-host.example");
                            builder.setPassword(sipUserPassword);
                            SipProfile me = builder.build();
                            sipProfileUri = me.getUriString();
                            Log.e("MakeReceiveCallActivity", sipProfileUri);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // The last argument is a timeout in seconds; listener receives the call's
                    // events, including onCallEstablished.
                    call = SIPService.sipManager.makeAudioCall(sipProfileUri, sipAddress, listener, 30);
                } else {
                    // Attaches the listener to the pending call described by the broadcast intent
                    // that IncomingCallReceiver stored.
                    call = SIPService.sipManager.takeAudioCall(IncomingCallReceiver.incomingCallIntent, listener);
                }
            } catch (SipException e) {
                e.printStackTrace();
            }
        } else {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_receive_call, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the friendName of the first Friend row whose jid equals friendJid, or null when no
     * row matches, closing the Realm in every branch.
     */
    private String getDisplayName(String friendJid) {
        String displayName = null;
        Realm realm = Realm.getInstance(this, "Messages.realm");
        RealmQuery<Friend> query = realm.where(Friend.class).equalTo("jid", friendJid);
        if (query != null && query.findAll() != null && query.findAll().size() > 0) {
            Friend friend = query.findAll().get(0);
            displayName = friend.getFriendName();
            realm.close();
        } else {
            if (query != null && query.findAll() != null && query.findAll().size() > 0) {
                displayName = query.findAll().get(0).getFormattedNumber();
            }
            if (displayName == null || displayName.equals("")) {
                realm.close();
            } else {
                realm.close();
            }
        }
        return displayName;
    }
}
