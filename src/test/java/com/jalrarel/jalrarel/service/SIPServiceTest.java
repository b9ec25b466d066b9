package com.jalrarel.jalrarel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalrarel.jalrarel.app.ChatWindowActivity;
import com.jalrarel.jalrarel.app.MakeReceiveCallActivity;
import com.jalrarel.jalrarel.app.R;
import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.testsupport.AppUser;
import com.jalrarel.jalrarel.voip.IncomingCallReceiver;

import io.realm.Realm;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * SIP calls on the in-process SIP stack: the service registers the stored user, the
 * friend's call rings the receive screen, and the chat window's call action rings the friend.
 */
@RunWith(RobolectricTestRunner.class)
public class SIPServiceTest {

    /**
     * The stored user's SIP URI, built from the jid written in setUp.
     */
    private static final String ME = "sip:27820000051@chat-host.example";

    private Application app;
    private ServiceController<SIPService> service;
    private SipManager friendManager;
    private SipProfile friend;
    /**
     * Records the friend's call callbacks in order, each with a leading space, so the tests
     * compare the whole sequence.
     */
    private final StringBuilder friendHeard = new StringBuilder();
    private final SipAudioCall.Listener friendListener = new SipAudioCall.Listener() {
        @Override
        public void onCallEstablished(SipAudioCall call) {
            friendHeard.append(" established");
        }

        @Override
        public void onCallBusy(SipAudioCall call) {
            friendHeard.append(" busy");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Realm realm = Realm.getInstance(app, "Messages.realm");
        realm.beginTransaction();
        User user = realm.createObject(User.class);
        user.setJid("27820000051@chat-host.example");
        // The password goes in through the preferences' encrypt, not as plain text.
        user.setPassword(AppUser.preferences().encrypt("secret"));
        Friend row = realm.createObject(Friend.class);
        row.setJid("27820000052@chat-host.example");
        row.setFriendName("Naledi");
        row.setProfilePic("");
        realm.commitTransaction();
        realm.close();
        // the phone's default ringtone, ringer volume up
        Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, ringtone);
        // A 30000 ms media entry for the ringtone URI. Without it the shadow player has no media
        // to play, and the ringing check could not pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        // onStartCommand runs with flags 0 and start id 1. The first test expects the service to
        // have registered ME by then.
        service = Robolectric.buildService(SIPService.class).create().startCommand(0, 1);
        friendManager = SipManager.newInstance(app);
        friend = new SipProfile.Builder("27820000052", "chat-host.example").build();
    }

    @After
    public void tearDown() {
        service.destroy();
        // The statics are cleared, so the next test's service, screen and receiver start from
        // null.
        SIPService.sipProfile = null;
        SIPService.sipManager = null;
        MakeReceiveCallActivity.listener = null;
        IncomingCallReceiver.incomingCallIntent = null;
    }

    /** The friend calls; the app's receiver opens the receive screen. */
    private MakeReceiveCallActivity friendCalls() throws Exception {
        friendManager.open(friend, null, null);
        // The friend's side of the call, with a 30 s timeout.
        friendManager.makeAudioCall(friend.getUriString(), ME, friendListener, 30);
        // Lets the app's receiver run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals("receive", screen.getStringExtra("callOrReceive"));
        MakeReceiveCallActivity activity = Robolectric.buildActivity(MakeReceiveCallActivity.class, screen).setup().get();
        assertEquals("Naledi", ((TextView) activity.findViewById(R.id.tv_make_receive_call_activity_friend_name)).getText().toString());
        assertTrue(ringing(activity));
        return activity;
    }

    private static boolean ringing(MakeReceiveCallActivity activity) throws Exception {
        // Read by reflection, because the field is private.
        Field field = MakeReceiveCallActivity.class.getDeclaredField("ringtone");
        field.setAccessible(true);
        return ((Ringtone) field.get(activity)).isPlaying();
    }

    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        assertEquals(ME, SIPService.sipProfile.getUriString());
        MakeReceiveCallActivity activity = friendCalls();

        View answer = activity.findViewById(R.id.iv_make_receive_call_activity_controls_answer_call);
        answer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, answer.getVisibility());
        assertTrue(activity.call.isInCall());
        // Answering reaches the friend as established, and never as busy.
        assertEquals(" established", friendHeard.toString());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(ringing(activity));
    }

    @Test
    public void rejectedCallEndsAndClosesScreen() throws Exception {
        MakeReceiveCallActivity activity = friendCalls();
        activity.findViewById(R.id.iv_make_receive_call_activity_controls_reject_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(activity.call.isInCall());
        assertFalse(ringing(activity));
        // Rejecting reaches the friend as busy, never as established.
        assertEquals(" busy", friendHeard.toString());
    }

    @Test
    public void callEndedBeforeTheScreenTakesItCanStillBeAnsweredAndRejected() throws Exception {
        friendManager.open(friend, null, null);
        SipAudioCall friendCall = friendManager.makeAudioCall(friend.getUriString(), ME, friendListener, 30);
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        // The friend hangs up after the receive intent is sent but before the screen opens. The
        // screen then holds no call, and both buttons must cope with that. Reject still closes the
        // screen.
        friendCall.endCall();
        MakeReceiveCallActivity activity = Robolectric.buildActivity(MakeReceiveCallActivity.class, screen).setup().get();
        assertNull(activity.call);
        activity.findViewById(R.id.iv_make_receive_call_activity_controls_answer_call).performClick();
        activity.findViewById(R.id.iv_make_receive_call_activity_controls_reject_call).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatWindowCallRingsFriend() throws Exception {
        // An incoming call to the friend is broadcast with action "friend.CALL", and the caller
        // goes in EXTRA_CALLER. The PendingIntent is FLAG_MUTABLE so those extras can be filled
        // in.
        friendManager.open(friend, PendingIntent.getBroadcast(app, 0, new Intent("friend.CALL"), PendingIntent.FLAG_MUTABLE), null);
        ChatWindowActivity chat = Robolectric.buildActivity(ChatWindowActivity.class, new Intent()
                .putExtra("jid", "27820000052@chat-host.example").putExtra("caller", "ContactsActivity")).setup().get();
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_chat_window_call));
        Intent screen = shadowOf(chat).getNextStartedActivity();
        MakeReceiveCallActivity activity = Robolectric.buildActivity(MakeReceiveCallActivity.class, screen).setup().get();
        // Lets the screen's outgoing call reach the friend before the broadcast is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("call", screen.getStringExtra("callOrReceive"));
        assertEquals(View.GONE, activity.findViewById(R.id.iv_make_receive_call_activity_controls_answer_call).getVisibility());
        assertEquals("Naledi", ((TextView) activity.findViewById(R.id.tv_make_receive_call_activity_friend_name)).getText().toString());
        Intent rung = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("friend.CALL", rung.getAction());
        assertEquals(ME, rung.getStringExtra(SipManager.EXTRA_CALLER));
    }
}
