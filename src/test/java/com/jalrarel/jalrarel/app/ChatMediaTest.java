package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarel.jalrarel.adapters.ChatWindowRow;
import com.jalrarel.jalrarel.adapters.FriendsListRow;
import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.service.connection.ConnectionService;
import com.jalrarel.jalrarel.testsupport.Servers;
import com.jalrarel.jalrarel.util.MyHttpClient;
import com.jalrarel.jalrarel.util.RestClient;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Image messages (job 11) while a screen is on top: the chats list takes a received image, the chat
 * window's picture action uploads and sends one and shows sent and received image rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AbstractXMPPConnection peer;
    private String peerJid;

    @After
    public void disconnect() {
        // Without a network the service's closed-connection listener only schedules a retry.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AbstractXMPPConnection app = XMPPServerConnection.getInstance().getConnection();
        if (app != null) {
            app.disconnect();
        }
        if (peer != null) {
            peer.disconnect();
        }
    }

    @Test
    public void imageReceivedOnTheMainScreenIsSavedAndListed() throws Exception {
        setTopActivity(MainActivity.class);
        ChatsListActivity chats = Robolectric.buildActivity(ChatsListActivity.class).setup().get();
        String ownJid = loginAppAndPeer();
        String storedName = upload("listed image".getBytes(StandardCharsets.UTF_8));

        sendImage(peer, ownJid, storedName);

        final String path = new File(Environment.getExternalStorageDirectory(),
                "JALRAREL/Media/Pictures/Received/" + storedName).getAbsolutePath();
        Servers.waitUntil("the saved image's row", 60000, () -> path.equals(storedMessage(1)));
        ListView list = (ListView) chats.findViewById(R.id.lv_friends_list);
        Servers.waitUntil("the list row", 30000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        FriendsListRow row = (FriendsListRow) list.getAdapter().getItem(0);
        assertEquals("Image", row.getLastSentOrReceivedMessage());
        assertEquals(1, row.getUnReadNumber());
        assertTrue(new File(path).exists());
    }

    @Test
    public void pictureActionUploadsAndSendsImageAndRowsShowImages() throws Exception {
        setTopActivity(ChatWindowActivity.class);
        String ownJid = loginAppAndPeer();
        final List<Message> received = new CopyOnWriteArrayList<>();
        peer.addAsyncStanzaListener(stanza -> {
            if (((Message) stanza).getBody() != null) {
                received.add((Message) stanza);
            }
        }, MessageTypeFilter.CHAT);
        ChatWindowActivity chat = Robolectric.buildActivity(ChatWindowActivity.class,
                new Intent(context, ChatWindowActivity.class).putExtra("jid", peerJid).putExtra("caller", "ChatsListActivity")).setup().get();

        shadowOf(chat).clickMenuItem(R.id.action_chat_window_picture);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picture = File.createTempFile("picked", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Servers.waitUntil("the image message", 60000, () -> received.size() == 1);
        JSONObject body = new JSONObject(received.get(0).getBody());
        assertEquals(MessageType.Image.getType(), body.getInt("type"));
        String sentPath = storedMessage(0);
        assertTrue(sentPath, sentPath.contains("JALRAREL/Media/Pictures/Sent/"));
        // The stored name is the uploaded copy's name as the media stand-in keeps it.
        assertTrue(body.getString("data"), body.getString("data").endsWith(new File(sentPath).getName()));

        String storedName = upload("received image".getBytes(StandardCharsets.UTF_8));
        sendImage(peer, ownJid, storedName);
        ListView messages = (ListView) chat.findViewById(R.id.lv_chat_window_messages);
        Servers.waitUntil("the received image row", 60000, () -> storedMessage(1) != null
                && storedMessage(1).endsWith("/" + storedName) && messages.getAdapter().getCount() == 2);
        String[] types = {"sent image", "received image"};
        for (int i = 0; i < 2; i++) {
            assertEquals(types[i], ((ChatWindowRow) messages.getAdapter().getItem(i)).getViewType());
            ImageView image = (ImageView) messages.getAdapter().getView(i, null, messages).findViewById(R.id.iv_message);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertNotNull(image.getDrawable());
        }
        // The sent row went out (3) and no receipt came back from the plain peer.
        assertEquals(chat.getString(R.string.delivery_status_sent), ((TextView) messages.getAdapter()
                .getView(0, null, messages).findViewById(R.id.tv_message_delivery_status)).getText().toString());
    }

    private void setTopActivity(Class<? extends Activity> screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, screen);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Logs a fresh user in as the app does (secure prefs, ConnectionService) and a peer; the app's bare jid. */
    private String loginAppAndPeer() throws Exception {
        String number = Servers.newNumber();
        String peerNumber = Servers.newNumber();
        Servers.registerXmppUser(number, "pw-app");
        Servers.registerXmppUser(peerNumber, "pw-peer");
        SecurePreferences prefs = new SecurePreferences(context, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
        prefs.put("jid", number + "@" + Servers.DOMAIN);
        prefs.put("password", "pw-app");
        Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        // The receipt mode is the service's last post-login step.
        Servers.waitUntil("the login", 60000, () -> {
            AbstractXMPPConnection connection = XMPPServerConnection.getInstance().getConnection();
            return connection != null && connection.isAuthenticated()
                    && DeliveryReceiptManager.getInstanceFor(connection).getAutoReceiptMode() == DeliveryReceiptManager.AutoReceiptMode.always;
        });
        peer = Servers.login(peerNumber, "pw-peer");
        peerJid = peerNumber + "@" + Servers.DOMAIN;
        return number + "@" + Servers.DOMAIN;
    }

    private String upload(byte[] content) throws Exception {
        File file = File.createTempFile("media", ".png");
        Files.write(file.toPath(), content);
        RestClient restClient = new RestClient("https://media.chat.example:9082/upload");
        return restClient.getStringFromResponse(restClient.uploadFile(new MyHttpClient(context), file.getAbsolutePath(), null, null)).trim();
    }

    private static void sendImage(AbstractXMPPConnection from, String to, String storedName) throws Exception {
        Message message = new Message(to, Message.Type.chat);
        message.setBody("{\"type\":" + MessageType.Image.getType() + ",\"data\":\"" + storedName + "\"}");
        from.sendStanza(message);
    }

    /** The message of the peer's stored image row with the given direction (0 sent, 1 received), or null. */
    private String storedMessage(int received) {
        Realm realm = Realm.getInstance(context, "Messages.realm");
        String message = null;
        for (MessageFromChat row : realm.where(MessageFromChat.class).equalTo("jid", peerJid).equalTo("type", MessageType.Image.getType()).findAll()) {
            if (row.getSentOrReceived().startsWith("received") == (received == 1)) {
                message = row.getMessage();
            }
        }
        realm.close();
        return message;
    }
}
