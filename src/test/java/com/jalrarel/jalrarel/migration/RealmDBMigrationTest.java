package com.jalrarel.jalrarel.migration;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;

import io.realm.FriendRealmProxy;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database upgrade: a store of the first app version, without the messageID column,
 * is upgraded when the app starts. And rows filled from JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmDBMigrationTest {

    /** A table of the old schema: the seven columns before messageID. */
    private static String oldTable(String name, String rows) {
        // The columns come in this order. Every row array below lists its values in the same
        // order.
        return "{\"name\":\"class_" + name + "\",\"columns\":[{\"name\":\"jid\",\"type\":\"STRING\"},"
                + "{\"name\":\"message\",\"type\":\"STRING\"},{\"name\":\"time\",\"type\":\"STRING\"},"
                + "{\"name\":\"sentOrReceived\",\"type\":\"STRING\"},{\"name\":\"readStatus\",\"type\":\"STRING\"},"
                + "{\"name\":\"type\",\"type\":\"INTEGER\"},{\"name\":\"sentStatus\",\"type\":\"INTEGER\"}],"
                + "\"rows\":[" + rows + "]}";
    }

    private static long version(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("version");
    }

    @Test
    public void appStartUpgradesOldStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "Messages.realm");
        // Row values: jid, message, time, sentOrReceived, readStatus, type and sentStatus, with no
        // messageID.
        String hi = "[\"27820000061@chat-host.example\",\"hi\",\"2015/06/01 10:00\",\"received\",\"read\",0,0]";
        String bye = "[\"27820000061@chat-host.example\",\"bye\",\"2015/06/01 10:05\",\"sent\",\"read\",0,1]";
        // Version 0 marks the old schema. The file is written before anything opens the realm.
        Files.write(file.toPath(), ("{\"version\":0,\"tables\":[" + oldTable("MessageFromChat", hi + "," + bye)
                + "," + oldTable("LastMessage", bye) + "]}").getBytes(StandardCharsets.UTF_8));

        // The upgrade runs from the Application's onCreate, before the test opens the realm.
        app.onCreate(); // the app starts

        Realm realm = Realm.getInstance(app, "Messages.realm");
        RealmResults<MessageFromChat> messages = realm.where(MessageFromChat.class).findAll();
        assertEquals(2, messages.size());
        // The added messageID comes back as "", not null. Row order and the other columns are
        // kept.
        assertEquals("", messages.get(0).getMessageID());
        assertEquals("bye", messages.get(1).getMessage());
        assertEquals(1, messages.get(1).getSentStatus());
        assertEquals("", messages.get(1).getMessageID());
        LastMessage last = realm.where(LastMessage.class).findFirst();
        assertEquals("bye", last.getMessage());
        assertEquals("", last.getMessageID());
        realm.close();
        // After the upgrade, the file records version 1.
        assertEquals(1, version(file));

        app.onCreate(); // a second start finds the new schema and leaves it as it is
        assertEquals(1, version(file));
    }

    @Test
    public void jsonNullClearsATextField() throws Exception {
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication(), "Messages.realm");
        realm.beginTransaction();
        Friend friend = realm.createObject(Friend.class);
        friend.setProfilePic("/old.jpg");
        // A JSON null for a text field stores "", replacing "/old.jpg".
        FriendRealmProxy.populateUsingJsonObject(friend, new JSONObject("{\"friendName\":\"Ann\",\"profilePic\":null}"));
        realm.commitTransaction();
        assertEquals("Ann", friend.getFriendName());
        assertEquals("", friend.getProfilePic());
        realm.close();
    }
}
