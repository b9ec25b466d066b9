package com.jalrarel.jalrarel.service.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.testsupport.AppUser;
import com.jalrarel.jalrarel.testsupport.Servers;

import io.realm.Realm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Received media while no screen is open: ConnectionService stores, downloads, receipts
 * and notifies; at login it fetches the media rows left undownloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceMediaTest {

    /**
     * The Robolectric application; Realm and the notification manager are both reached through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void disconnect() {
        // Runs after every test, so no peer or app connection carries into the next one.
        AppUser.logout();
    }

    @Test
    public void incomingImageIsDownloadedReceiptedAndNotified() throws Exception {
        String ownJid = AppUser.loginThroughConnectionService();
        String peerNumber = Servers.newNumber();
        AbstractXMPPConnection peer = Servers.registerAndLogin(peerNumber);
        // Receipts arrive on the peer's connection thread while the test thread polls, so the list
        // must allow both at once.
        final List<String> receipts = new CopyOnWriteArrayList<>();
        // Every receipt id is kept, duplicates included, so two receipts for one message can be
        // counted.
        DeliveryReceiptManager.getInstanceFor(peer).addReceiptReceivedListener((from, to, receiptId, receipt) -> receipts.add(receiptId));
        byte[] content = ("image " + peerNumber).getBytes(StandardCharsets.UTF_8);
        String storedName = Servers.uploadMedia(content, ".png");
        // A name the media server does not have: the download fails and the row keeps the name.
        final Message missing = Servers.sendChatMessage(peer, ownJid, MessageType.Image, "missing_" + peerNumber + ".png");
        final Message message = Servers.sendChatMessage(peer, ownJid, MessageType.Image, storedName);

        final String peerJid = Servers.jid(peerNumber);
        // The download keeps the uploaded file's stored name under the Pictures/Received folder.
        final File saved = new File(Environment.getExternalStorageDirectory(), "JALRAREL/Media/Pictures/Received/" + storedName);
        // Index 0 is the row's message. It changes from the stored name to the file's absolute
        // path once the file is saved.
        Servers.waitUntil("the stored path", 60000, () -> saved.getAbsolutePath().equals(row(peerJid, message.getStanzaId())[0]));
        // The automatic receipt on arrival, then the one sent once the file is saved.
        Servers.waitUntil("two receipts", 30000, () -> Collections.frequency(receipts, message.getStanzaId()) == 2);
        // Index 1 is the row's sentStatus, read as a string.
        assertEquals("1", row(peerJid, message.getStanzaId())[1]);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        assertEquals("missing_" + peerNumber + ".png", row(peerJid, missing.getStanzaId())[0]);
        List<Notification> notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two messages came from one peer, yet a single notification is expected.
        assertEquals(1, notifications.size());
        // With no Friend row for the peer, the title is its number with a leading plus.
        assertEquals("+" + peerNumber, shadowOf(notifications.get(0)).getContentTitle());
    }

    @Test
    public void loginFetchesMediaRowsLeftUndownloaded() throws Exception {
        String peerNumber = Servers.newNumber();
        // Only registered so the jid exists; this test never logs the peer in.
        Servers.registerXmppUser(peerNumber, "pw-peer");
        final String peerJid = Servers.jid(peerNumber);
        String imageName = Servers.uploadMedia("image".getBytes(StandardCharsets.UTF_8), ".png");
        String videoName = Servers.uploadMedia("video".getBytes(StandardCharsets.UTF_8), ".mp4");
        // Rows take the current minute in yyyy/MM/dd HH:mm form, e.g. 2020/01/05 14:30.
        String now = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
        // The query reads (sentStatus 4 AND image) OR video OR audio, and rows holding a path are
        // skipped: an image received with status 1 is not fetched again, a video is. The image row
        // comes first, so its download (if any) would finish before the video's.
        addReceivedRow(peerJid, MessageType.Image, imageName, 1, now);
        addReceivedRow(peerJid, MessageType.Video, videoName, 1, now);
        // This row already holds a path, so at the end it must keep both its path and status 4.
        addReceivedRow(peerJid, MessageType.Audio, "/sdcard/JALRAREL/Media/Audios/Received/a.mp3", 4, now);

        // The login comes after the rows exist, so its fetch sees them.
        AppUser.loginThroughConnectionService();

        final File video = new File(Environment.getExternalStorageDirectory(), "JALRAREL/Media/Videos/Received/" + videoName);
        // Rows are found by the id addReceivedRow builds: "id-" plus the type's enum name.
        Servers.waitUntil("the video's path", 60000, () -> video.getAbsolutePath().equals(row(peerJid, "id-Video")[0]));
        // The status is polled separately, because it need not change together with the path.
        Servers.waitUntil("the receipt's status", 30000, () -> row(peerJid, "id-Video")[1].equals("1"));
        assertArrayEquals("video".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(video.toPath()));
        // This is checked after the video's download, so a fetch of the image would also have
        // finished.
        assertEquals(imageName, row(peerJid, "id-Image")[0]);
        assertEquals("1", row(peerJid, "id-Image")[1]);
        assertEquals("/sdcard/JALRAREL/Media/Audios/Received/a.mp3", row(peerJid, "id-Audio")[0]);
        assertEquals("4", row(peerJid, "id-Audio")[1]);
    }

    /**
     * Writes one row in its own transaction. Each type gets a fixed messageID, so add a type only
     * once per test.
     */
    private void addReceivedRow(String jid, MessageType type, String message, int sentStatus, String time) {
        Realm realm = Realm.getInstance(context, "Messages.realm");
        realm.beginTransaction();
        MessageFromChat row = realm.createObject(MessageFromChat.class);
        row.setJid(jid);
        row.setMessage(message);
        row.setType(type.getType());
        row.setSentStatus(sentStatus);
        row.setTime(time);
        row.setMessageID("id-" + type.name());
        realm.commitTransaction();
        realm.close();
    }

    /** The stored row's message and sentStatus, read while the realm is open. */
    private String[] row(String jid, String messageID) {
        Realm realm = Realm.getInstance(context, "Messages.realm");
        MessageFromChat row = realm.where(MessageFromChat.class).equalTo("jid", jid).equalTo("messageID", messageID).findFirst();
        // A missing row gives two nulls instead of throwing, so a condition like
        // expected.equals(row(...)[0]) keeps polling.
        String[] values = row == null ? new String[2] : new String[] {row.getMessage(), String.valueOf(row.getSentStatus())};
        realm.close();
        return values;
    }
}
