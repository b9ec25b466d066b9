package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.adapters.ChatWindowAdapter;
import com.jalrarel.jalrarel.adapters.ChatWindowRow;
import com.jalrarel.jalrarel.adapters.FriendsListRow;
import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.testsupport.AppUser;
import com.jalrarel.jalrarel.testsupport.Servers;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Image messages while a screen is on top: the chats list takes a received image, the chat
 * window's picture action uploads and sends one and shows sent and received image rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AbstractXMPPConnection peer;
    private String peerJid;

    /**
     * Runs after every test, so each test logs a fresh user in.
     */
    @After
    public void disconnect() {
        AppUser.logout();
    }

    @Test
    public void imageReceivedOnTheMainScreenIsSavedAndListed() throws Exception {
        // This is set before login, so the incoming image arrives while the main screen is on top.
        AppUser.setTopActivity(MainActivity.class);
        ChatsListActivity chats = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        String ownJid = loginAppAndPeer();
        // The peer sends only the stored name. The app is expected to fetch the file and save it
        // under its own Received folder.
        String storedName = Servers.uploadMedia("listed image".getBytes(StandardCharsets.UTF_8), ".png");

        Servers.sendChatMessage(peer, ownJid, MessageType.Image, storedName);

        final String path = new File(Environment.getExternalStorageDirectory(),
                "JALRAREL/Media/Pictures/Received/" + storedName).getAbsolutePath();
        // The stored row's message is the absolute local path, so this also waits out the
        // download. That is why the timeout is longer.
        Servers.waitUntil("the saved image's row", 60000, () -> path.equals(storedMessage(1)));
        ListView list = (ListView) chats.findViewById(R.id.lv_friends_list);
        // The adapter may not exist yet, so this polls for both the adapter and its single row.
        Servers.waitUntil("the list row", 30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, chats.findViewById(R.id.tv_no_messages).getVisibility());
        FriendsListRow row = (FriendsListRow) list.getAdapter().getItem(0);
        // The row shows the word Image for an image message, not its path. The count is 1 because
        // the chat was never opened.
        assertEquals("Image", row.getLastSentOrReceivedMessage());
        assertEquals(1, row.getUnReadNumber());
        assertTrue(new File(path).exists());
    }

    @Test
    public void pictureActionUploadsAndSendsImageAndRowsShowImages() throws Exception {
        // See RegistrationTest: the upload's progress dialog spinner is loaded once through the sandbox.
        RuntimeEnvironment.getApplication().getDrawable(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("android:drawable/progress_medium_material", null, null));
        // This is set before login, so incoming messages are handled as they are for an open chat
        // window.
        AppUser.setTopActivity(ChatWindowActivity.class);
        String ownJid = loginAppAndPeer();
        // The listener runs on Smack's thread while the test reads the list, so the list must be
        // safe for concurrent use.
        final List<Message> received = new CopyOnWriteArrayList<>();
        peer.addAsyncStanzaListener(stanza -> {
            // Only chat stanzas with a body count, so receipts and other bodiless chat stanzas are
            // not collected.
            if (((Message) stanza).getBody() != null) {
                received.add((Message) stanza);
            }
        }, MessageTypeFilter.CHAT);
        ChatWindowActivity chat = Robolectric.buildActivity(ChatWindowActivity.class,
                new Intent(context, ChatWindowActivity.class).putExtra("jid", peerJid).putExtra("caller", "ChatsListActivity")).setup().get();

        // The picture action only starts a picker for a result. Nothing is uploaded until the
        // result comes back.
        shadowOf(chat).clickMenuItem(R.id.action_chat_window_picture);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A real 8x8 PNG is written so that the app can decode and copy the picked file.
        File picture = File.createTempFile("picked", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Handing back the file URI as the picker's result starts the upload and the send.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Servers.waitUntil("the image message", 60000, () -> received.size() == 1);
        JSONObject body = new JSONObject(received.get(0).getBody());
        assertEquals(MessageType.Image.getType(), body.getInt("type"));
        // The sent row stores the path of the app's own copy under Sent, not the picked temp file.
        String sentPath = storedMessage(0);
        assertTrue(sentPath, sentPath.contains("JALRAREL/Media/Pictures/Sent/"));
        // The stored name is the uploaded copy's name as the media stand-in keeps it.
        assertTrue(body.getString("data"), body.getString("data").endsWith(new File(sentPath).getName()));

        String storedName = Servers.uploadMedia("received image".getBytes(StandardCharsets.UTF_8), ".png");
        Servers.sendChatMessage(peer, ownJid, MessageType.Image, storedName);
        ListView messages = (ListView) chat.findViewById(R.id.lv_chat_window_messages);
        // The stored path and the second adapter row are checked separately, because one can
        // appear before the other.
        Servers.waitUntil("the received image row", 60000, () -> storedMessage(1) != null
                && storedMessage(1).endsWith("/" + storedName) && messages.getAdapter().getCount() == 2);
        // The list hands back the received row's view as it was first shown, while its file was missing.
        File receivedFile = new File(storedMessage(1));
        File aside = new File(receivedFile.getPath() + ".aside");
        // The rename must succeed, or the view built next would not be the missing-file one.
        assertTrue(receivedFile.renameTo(aside));
        // Position 0 gets no view to reuse and is inflated fresh.
        View[] shown = {null, messages.getAdapter().getView(1, null, messages)};
        assertTrue(aside.renameTo(receivedFile));
        String[] types = {"sent image", "received image"};
        for (int i = 0; i < 2; i++) {
            // Rows are in order: the sent image first, then the received one.
            assertEquals(types[i], ((ChatWindowRow) messages.getAdapter().getItem(i)).getViewType());
            ImageView image = (ImageView) messages.getAdapter().getView(i, shown[i], messages).findViewById(R.id.iv_message);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertNotNull(image.getDrawable());
        }
        // The sent row went out (3) and no receipt came back from the plain peer.
        assertEquals(chat.getString(R.string.delivery_status_sent), ((TextView) messages.getAdapter()
                .getView(0, null, messages).findViewById(R.id.tv_message_delivery_status)).getText().toString());
    }

    @Test
    public void videoAndAudioRowsShowAsTextAndALargePictureIsScaledDown() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The adapter is built straight from rows, with no Realm and no server.
        ChatWindowAdapter adapter = new ChatWindowAdapter(context, Arrays.asList(
                new ChatWindowRow(0, "Video", "10:00", "sent video", 3, "v1"),
                new ChatWindowRow(0, "Audio", "10:01", "received audio", 0, "a1"),
                new ChatWindowRow(0, photo.getPath(), "10:02", "received image", 0, "i1")));
        ListView parent = new ListView(context);
        // Only the video and audio rows are checked here. Their message text shows as is instead
        // of a picture.
        for (int i = 0; i < 2; i++) {
            View row = adapter.getView(i, null, parent);
            assertEquals(i == 0 ? "Video" : "Audio", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
        }
        // 1000x1400 on the 320x470 screen: three 3/4 steps, decoded at half size
        ImageView image = (ImageView) adapter.getView(2, null, parent).findViewById(R.id.iv_message);
        assertEquals(500, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** Logs a fresh user in as the app does (secure prefs, ConnectionService) and a peer; the app's bare jid. */
    private String loginAppAndPeer() throws Exception {
        // The app logs in before the peer, so the app's jid is known before anything is sent to
        // it.
        String ownJid = AppUser.loginThroughConnectionService();
        String peerNumber = Servers.newNumber();
        peer = Servers.registerAndLogin(peerNumber);
        peerJid = Servers.jid(peerNumber);
        return ownJid;
    }

    /** The message of the peer's stored image row with the given direction (0 sent, 1 received), or null. */
    private String storedMessage(int received) {
        // Each call opens its own instance and closes it after the string has been read.
        Realm realm = Realm.getInstance(context, "Messages.realm");
        String message = null;
        for (MessageFromChat row : realm.where(MessageFromChat.class).equalTo("jid", peerJid).equalTo("type", MessageType.Image.getType()).findAll()) {
            // Direction comes from the sentOrReceived prefix. If several rows match, the last one
            // in query order wins.
            if (row.getSentOrReceived().startsWith("received") == (received == 1)) {
                message = row.getMessage();
            }
        }
        realm.close();
        return message;
    }
}
