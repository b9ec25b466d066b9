/*
 * Runs as an Android service that logs in to an XMPP server, keeps the login alive, and routes
 * incoming stanzas. onStartCommand builds a connection listener and calls connectAndLogin. That
 * method needs Wi-Fi or mobile data, runs ConnectAndLoginTask, and on a connected, authenticated
 * result resends stored text messages, downloads stored media, sends a subscribe presence, and
 * registers listeners; every other outcome retries ten seconds later through pause. Packets reach
 * handlePacket through the static listenerConnectionService set in onCreate. handlePacket forwards
 * them to an open chat screen or, when none is running, writes them to Messages.realm, downloads
 * media and notifies the user. Every path shares that Realm file, matching rows by jid and message
 * ID.
 */
package com.jalrarel.jalrarel.service.connection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.jalrarel.jalrarel.AsyncTasks.ConnectAndLoginTask;
import com.jalrarel.jalrarel.AsyncTasks.DownloadTask;
import com.jalrarel.jalrarel.account.AccountInfo;
import com.jalrarel.jalrarel.app.ChatWindowActivity;
import com.jalrarel.jalrarel.app.ChatsListActivity;
import com.jalrarel.jalrarel.app.WelcomeActivity;
import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.interfaces.BaseAsyncTaskListener;
import com.jalrarel.jalrarel.interfaces.DownloadTaskListener;
import com.jalrarel.jalrarel.interfaces.MyPacketListener;
import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.notifications.NotificationUtil;
import com.jalrarel.jalrarel.storage.PrefsAppManager;
import com.jalrarel.jalrarel.util.Badge;
import com.jalrarel.jalrarel.util.ConnectionChecker;
import com.jalrarel.jalrarel.util.MessageUtil;
import com.jalrarel.jalrarel.util.RunningTasksUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the started-service path works: onBind throws, so any attempt to bind fails.
 */
public class ConnectionService extends Service {


    /**
     * Read once from the XMPPServerConnection singleton when the service object is built; the
     * connection-listener callbacks and addPathToDB read the singleton again instead of using this
     * field.
     */
    private XMPPConnection connection = XMPPServerConnection.getInstance().getConnection();
    private static final String TAG = "CONNECTION TO XMPP";
    private HashMap<String, String> hashMap;

    private PrefsAppManager prefsAppManager;
    /**
     * Static so code outside the service can hand it packets; it stays null until onCreate runs.
     */
    public static MyPacketListener listenerConnectionService;
    /**
     * Built without an explicit Looper, so it binds to the thread that constructs the service;
     * handlePacket posts received chat messages through it.
     */
    private Handler handler = new Handler();
    private Context context;
    private AccountInfo accountInfo;
    private String jid;
    private String password;
    public Badge badge;
    private NotificationUtil notificationUtil;
    private Handler mHandler = new Handler();
    /**
     * Passed to ConnectAndLoginTask; connectAndLogin sets it to true while WelcomeActivity is
     * running and no shown code sets it back.
     */
    private boolean showProgressDialog = false;
    private int picSentStatus = 2;
    private PacketFilter filter;
    private String fileName1;
    private ConnectionListener connectionListener;

    /**
     * Throwing here makes every bind attempt fail, so callers must start the service rather than
     * bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Publishing the listener here means it exists before any start command, and every packet
     * given to it goes unchanged to handlePacket with its numMessageType.
     */
    @Override
    public void onCreate() {
        listenerConnectionService = new MyPacketListener() {
            @Override
            public void processPacket(Stanza packet, int numMessageType) {
                handlePacket(packet, numMessageType);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Rebuilt on every start command and added to a connection only after a successful login
        // in connectAndLogin, so close events only trigger reconnects for logged-in connections.
        connectionListener = new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {

            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {

            }

            @Override
            public void connectionClosed() {
                // The singleton connection is disconnected first so the fresh login attempt below
                // starts from a closed connection, and the new attempt uses empty jid and password
                // values.
                XMPPServerConnection.getInstance().getConnection().disconnect();
                connectAndLogin("", ConnectionService.this, "");
                Log.e("CONNECTION_WATCH", "Connection closed");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                XMPPServerConnection.getInstance().getConnection().disconnect();
                connectAndLogin("", ConnectionService.this, "");
                Log.e("CONNECTION_WATCH", "Connection closed on Error");
            }

            @Override
            public void reconnectingIn(int t) {
                Log.e("CONNECTION_WATCH", "Reconnecting");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                // A failed reconnection goes straight to a new login attempt, without the
                // disconnect step that the two close callbacks use.
                connectAndLogin("", ConnectionService.this, "");
                Log.e("CONNECTION_WATCH", "Reconnection failed");
            }

            @Override
            public void reconnectionSuccessful() {
                Log.e("CONNECTION_WATCH", "Reconnection successful");
            }
        };

        // Stored for handlePacket, which uses it for the running-activity checks and for
        // NotificationUtil.
        context = this;
        // Both values are empty strings; connectAndLogin hands jid to the task and keeps the pair
        // only to repeat the same call after a pause.
        jid = "";
        password = "";
        connectAndLogin(jid, this, password);
        // START_STICKY asks Android to recreate the service after the system kills it, which runs
        // onStartCommand again and starts a new login.
        return Service.START_STICKY;
    }

    /**
     * Network state is checked both here and again inside onTaskCompleted, because the network can
     * drop while the task runs; each failing branch ends in pause, which calls this method again
     * after ten seconds.
     */
    public void connectAndLogin(final String jid, final Context context, final String password) {
        // connectivity status 1 and 2 mean a usable network
        if (ConnectionChecker.getConnectivityStatus(ConnectionService.this) == ConnectionChecker.TYPE_WIFI
                || ConnectionChecker.getConnectivityStatus(ConnectionService.this) == ConnectionChecker.TYPE_MOBILE) {

            // When the welcome screen is running, the task gets that activity's static context so
            // it can show UI there; otherwise it runs with the service as its context.
            Context relativeContext = null;
            if (new RunningTasksUtil().isWelcomeActivityRunning(context)) {
                relativeContext = WelcomeActivity.context;
            } else {
                relativeContext = this;
            }
            if (new RunningTasksUtil().isWelcomeActivityRunning(context)) {
                showProgressDialog = true;
            }
            // The task is executed with jid as its only parameter and reports back through
            // onTaskCompleted with the connection it produced, which may be null.
            new ConnectAndLoginTask(relativeContext, new BaseAsyncTaskListener() {
                @Override
                public void onTaskCompleted(final AbstractXMPPConnection connection) {
                    if (ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_WIFI
                            || ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_MOBILE) {
                        if (connection != null) {
                            // All follow-up work needs a connection that is both connected and
                            // authenticated; a null, unconnected or unauthenticated result is
                            // retried through pause exactly like a lost network.
                            if (connection.isConnected() && connection.isAuthenticated()) {
                                resendLocalMessages(connection, context);
                                reDownloadFiles(context);
                                resendReceipts(connection, context);
                                // Registering the close listener only at this point means a
                                // connection that never logged in cannot trigger the reconnect
                                // callbacks.
                                connection.addConnectionListener(connectionListener);
                                addMessageEventListener(connection);
                                tryAddUsersToRoster(connection, jid);
                                addReceiptsListeners(connection);
                            } else {
                                pause(jid, context, password);
                            }
                        } else {
                            pause(jid, context, password);
                        }
                    } else {
                        pause(jid, context, password);
                    }
                }

                @Override
                public void onResponse(HttpResponse response) {

                }
            }, showProgressDialog).execute(jid);
        } else {
            // With neither Wi-Fi nor mobile data, no task is started and the service polls again
            // after the ten-second pause.
            pause(jid, context, password);
        }
    }

    private void resendReceipts(AbstractXMPPConnection connection, Context context) {
    }

    /**
     * Walks stored media rows, skips any whose time is not later than a fixed cutoff parsed below
     * and any whose message already looks like a path, and starts a download for each remaining
     * row.
     */
    private void reDownloadFiles(Context context) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = null;
        Date compDate = null;
        try {
            compDate = format.parse("2015/03/19 20:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This Realm instance stays open for the whole loop because the results are live and read
        // from it; it is closed at the end of the method.
        Realm realmFile = Realm.getInstance(context, "Messages.realm");

        // The selection uses sentStatus and the three media type codes; the rows come back as live
        // RealmResults read inside this open instance.
        RealmResults<MessageFromChat> results = realmFile.where(MessageFromChat.class).
                equalTo("sentStatus", 4).
                equalTo("type", MessageType.Image.getType()).or().
                equalTo("type", MessageType.Video.getType()).or().
                equalTo("type", MessageType.Audio.getType()).findAll();
        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                try {
                    // Times are stored as text in the same "yyyy/MM/dd HH:mm" format that getTime
                    // writes; a row whose time does not parse is skipped by the catch below.
                    date = format.parse(results.get(i).getTime());
                    if (date.compareTo(compDate) > 0) {
                        // addPathToDB replaces a file name with a saved path, so a slash marks a
                        // finished download: "a.jpg" splits into one part and is downloaded, while
                        // "dir/a.jpg" splits into two and is skipped.
                        if (results.get(i).getMessage().split("/").length > 1) {
                            continue;
                        }
                        boolean exists = false;
                        String friendName = null;
                        RealmQuery<Friend> query = realmFile.where(Friend.class)
                                .equalTo("jid", results.get(i).getJid());
                        // The contact's stored name is preferred; otherwise the name falls back to
                        // "+" plus the part of the jid before "@", so "12345@host" becomes
                        // "+12345".
                        if (query != null && query.findAll() != null && query.findAll().size() > 0) {
                            friendName = query.findAll().get(0).getFriendName();
                            exists = true;
                        }
                        if (!exists) {
                            friendName = "+" + results.get(i).getJid().split("\\@")[0];
                        }
                        // The last argument is the value MessageUtil derives from the numeric
                        // type, and downloadAndSaveFile passes it on as the notification text.
                        downloadAndSaveFile(results.get(i).getMessage(),
                                results.get(i).getType(), results.get(i).getJid(),
                                friendName, new MessageUtil().
                                        getMessageType(results.get(i).getType()));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Downloads run asynchronously and open their own Realm in addPathToDB, so closing this
        // instance here does not affect them.
        realmFile.close();
    }

    /**
     * Resends every stored text row with sentStatus 2 when a network is present, and changes each
     * row to status 3 only after its stanza was handed to the connection.
     */
    private void resendLocalMessages(final AbstractXMPPConnection connection, Context context) {
        if (ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_WIFI
                || ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_MOBILE) {

            Realm realmResend = Realm.getInstance(context, "Messages.realm");
            // A copy of the live results, which drop each message once its status changes to 3.
            List<MessageFromChat> results = new ArrayList<MessageFromChat>(realmResend.where(MessageFromChat.class)
                    .equalTo("sentStatus", 2)
                    .findAll());
            if (results != null && results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {

                    // Addressed to the jid stored on the row and sent as a one-to-one chat
                    // message.
                    Message resendMessage = new Message(results.get(i).getJid(), Message.Type.chat);

                    int type = results.get(i).getType();
                    // Image, audio and video rows are left untouched here; only the other types
                    // are rebuilt and resent.
                    if (type != MessageType.Image.getType()
                            && type != MessageType.Audio.getType()
                            && type != MessageType.Video.getType()) {


                        try {
                            // The body uses the same JSON shape that handlePacket reads back, with
                            // a "type" key holding the numeric type and a "data" key holding the
                            // stored text.
                            JSONObject jsonSender = new JSONObject();
                            jsonSender.put("type", type);
                            jsonSender.put("data", results.get(i).getMessage());
                            resendMessage.setBody(jsonSender.toString());

                            // The delay stamp carries the time of this resend, not the time the
                            // message was first written.
                            DelayInformation delay = new DelayInformation(new java.util.Date());
                            resendMessage.addExtension(delay);

                            // Requesting a receipt lets the recipient's reply find this row again
                            // by message ID in handlePacket.
                            DeliveryReceiptRequest.addTo(resendMessage);

                            // Reusing the stored ID keeps receipts matchable to the stored row;
                            // when no ID is stored, the stanza keeps the ID Smack gave it.
                            if (results.get(i).getMessageID() != null
                                    && results.get(i).getMessageID().length() > 0) {
                                resendMessage.setStanzaId(results.get(i).getMessageID());
                            }

                            // If the connection is not ready or the send throws
                            // NotConnectedException, the row stays at status 2, so the next
                            // successful login picks it up again.
                            if (connection.isConnected() && connection.isAuthenticated()) {

                                try {

                                    connection.sendStanza(resendMessage);
                                    // Each row gets its own short transaction, so a later failure
                                    // does not undo status changes that were already committed.
                                    realmResend.beginTransaction();
                                    results.get(i).setSentStatus(3);
                                    realmResend.commitTransaction();
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            realmResend.close();
        }
    }

    /**
     * Registers a receipt listener that only logs, then tells the manager to answer every receipt
     * request automatically and to add receipt requests to outgoing messages.
     */
    private void addReceiptsListeners(XMPPConnection connection) {
        DeliveryReceiptManager deliveryReceiptManager = DeliveryReceiptManager.getInstanceFor(connection);
        deliveryReceiptManager.addReceiptReceivedListener(new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
                Log.e("REC", receiptId + "\n" + receipt);
            }
        });
        deliveryReceiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        deliveryReceiptManager.autoAddDeliveryReceiptRequests();
    }

    /**
     * Sends one subscribe presence with no recipient set; a NotConnectedException is printed and
     * otherwise ignored.
     */
    private void tryAddUsersToRoster(AbstractXMPPConnection connection, String jid) {

        Presence subscribe = new Presence(Presence.Type.subscribe);
        try {
            connection.sendPacket(subscribe);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    private void addMessageEventListener(XMPPConnection connection) {
    }

    /**
     * The timer is started from the main looper because CountDownTimer needs a thread with a
     * Looper; after 10000 ms it repeats connectAndLogin with the same arguments, and its
     * one-second ticks do nothing.
     */
    private void pause(final String jid, final Context context, final String password) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                new CountDownTimer(10000, 1000) {
                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        connectAndLogin(jid, context, password);
                    }
                }.start();
            }
        });
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Minute precision in the device's default time zone, in the format that reDownloadFiles later
     * parses back.
     */
    String getTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Calendar currentCalendar = Calendar.getInstance();
        return simpleDateFormat.format(currentCalendar.getTime());
    }

    public void configure(ProviderManager pm) {

    }

    /**
     * Expects every packet to be a Message. A bodiless stanza carrying an "urn:xmpp:receipts"
     * extension is treated as a delivery receipt, and a stanza with a body as an incoming message;
     * any other stanza is dropped.
     */
    void handlePacket(final Stanza packet, int numMessageType) {

        final Message rMessage = (Message) packet;
        //check if the received message was a delivery receipt
        if (rMessage.getBody() == null && packet.getExtension("urn:xmpp:receipts") != null &&
                packet.getExtension("urn:xmpp:receipts")
                        .getNamespace().equals("urn:xmpp:receipts")) {

            // Receipts go first to an open chat window with code 0, then to the chat list with
            // code 1; the service updates the database itself only when neither screen is running.
            if (new RunningTasksUtil().isChatWindowActivityRunning(context)) {
                ChatWindowActivity.listenerChatWindow.processPacket(packet, 0);
                return;
            } else if (new RunningTasksUtil().isMainActivityRunning(context)) {
                ChatsListActivity.listenerChatLists.processPacket(packet, 1);
                return;
            } else {
                //delivery receipt handling
                DeliveryReceipt receipt = (DeliveryReceipt) packet.getExtension("urn:xmpp:receipts");
                if (receipt != null) {

                    // The transaction is opened before the lookup and committed even when no row
                    // matches.
                    Realm realm = Realm.getInstance(this, "Messages.realm");
                    realm.beginTransaction();
                    // The resource is stripped from the sender, so "user@host/phone" is matched as
                    // "user@host", together with the receipt's message ID.
                    MessageFromChat messageFromChat =
                            realm.where(MessageFromChat.class).equalTo("jid", rMessage.getFrom().split("/")[0])
                                    .equalTo("messageID", receipt.getId()).findFirst();

                    if (messageFromChat != null) {

                        // Text rows end at status 1; media rows are first set to 1 and then
                        // overwritten with 11, and the matching LastMessage row gets the same
                        // value when it exists.
                        messageFromChat.setSentStatus(1);
                        LastMessage lastMessage =
                                realm.where(LastMessage.class)
                                        .equalTo("jid", rMessage.getFrom().split("/")[0])
                                        .equalTo("messageID", receipt.getId())
                                        .findFirst();
                        if (lastMessage != null) {
                            lastMessage.setSentStatus(1);
                        }
                        if (messageFromChat.getType() == MessageType.Image.getType()
                                || messageFromChat.getType() == MessageType.Video.getType()
                                || messageFromChat.getType() == MessageType.Audio.getType()) {

                            messageFromChat.setSentStatus(11);
                            if (lastMessage != null) {
                                lastMessage.setSentStatus(11);
                            }
                        }
                    }
                    realm.commitTransaction();
                    realm.close();
                }

            }
        } else if (rMessage.getBody() != null) {
            //we received a message

            handler.post(new Runnable() {
                // Runs on the handler's thread, so the activity checks, Realm writes and
                // notifications for received messages all happen there rather than on the thread
                // that delivered the packet.
                public void run() {

                    if (new RunningTasksUtil().isChatWindowActivityRunning(context)) {
                        ChatWindowActivity.listenerChatWindow.processPacket(packet, 0);
                        return;
                    } else if (new RunningTasksUtil().isMainActivityRunning(context)) {
                        ChatsListActivity.listenerChatLists.processPacket(packet, 1);
                        return;
                    } else {

                        badge = new Badge();
                        if (rMessage.getType() == Message.Type.chat
                                || rMessage.getType() == Message.Type.groupchat) {

                            String messageContent = null;

                            // The body is expected to be JSON with "type" and "data" keys, the
                            // same shape that resendLocalMessages sends.
                            final String decodedMessage = rMessage.getBody();
                            // Overwrites the service's jid field with the sender's bare jid, which
                            // the rest of this block uses as the conversation key.
                            jid = rMessage.getFrom().split("/")[0];
                            try {
                                messageContent = new MessageUtil().getMessageContent(decodedMessage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // type stays -10 when the body cannot be parsed, and then it matches
                            // none of the label checks below unless a MessageType uses that value.
                            int type = -10;
                            try {
                                type = new MessageUtil().getMessageType(decodedMessage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String messageDecodedJSONLess = null;
                            try {
                                JSONObject jsonObject = new JSONObject(decodedMessage);
                                // The raw "data" value is what MessageFromChat stores; it stays
                                // null if the body is not a JSON object.
                                messageDecodedJSONLess = jsonObject.getString("data");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // One transaction writes both the new MessageFromChat row and the
                            // conversation's LastMessage row, so the two are committed together.
                            Realm realmMessages = Realm.getInstance(ConnectionService.this, "Messages.realm");
                            realmMessages.beginTransaction();
                            MessageFromChat temp = realmMessages.createObject(MessageFromChat.class);
                            temp.setJid(jid);
                            temp.setMessageID(rMessage.getStanzaId());
                            if (type == MessageType.Contact.getType()
                                    || type == MessageType.Location.getType()) {
                                temp.setMessage(messageDecodedJSONLess);
                            } else {
                                temp.setMessage(messageDecodedJSONLess);
                            }
                            temp.setTime(getTime());
                            // Each known type gets its own label; a type outside this list leaves
                            // sentOrReceived unset.
                            if (type == MessageType.Contact.getType()) {
                                temp.setSentOrReceived("received contact");
                            }
                            if (type == MessageType.Location.getType()) {
                                temp.setSentOrReceived("received location");
                            }
                            if (type == MessageType.Normal.getType()) {
                                temp.setSentOrReceived("received");
                            }
                            if (type == MessageType.Image.getType()) {
                                temp.setSentOrReceived("received image");
                            }
                            if (type == MessageType.Sticker.getType()) {
                                temp.setSentOrReceived("received sticker");
                            }
                            if (type == MessageType.Audio.getType()) {
                                temp.setSentOrReceived("received audio");
                            }
                            if (type == MessageType.Video.getType()) {
                                temp.setSentOrReceived("received video");
                            }
                            if (type == MessageType.Presence.getType()) {
                                temp.setSentOrReceived("received presence");
                            }
                            if (type == MessageType.Map.getType()) {
                                temp.setSentOrReceived("received map");
                            }
                            if (type == MessageType.GroupChat.getType()) {
                                temp.setSentOrReceived("received groupchat");
                            }
                            temp.setReadStatus("unread");
                            temp.setType(type);
                            // The message row gets status 1, while the LastMessage row below gets
                            // status 0.
                            temp.setSentStatus(1);

                            // LastMessage keeps one row per jid: the first existing row for the
                            // sender is reused, otherwise a new one is created.
                            RealmQuery<LastMessage> lastMessageQuery = realmMessages.where(LastMessage.class).equalTo("jid", jid);
                            LastMessage lastMessage;
                            if (lastMessageQuery != null && lastMessageQuery.findAll() != null && lastMessageQuery.findAll().size() > 0) {

                                lastMessage = realmMessages.where(LastMessage.class).equalTo("jid", jid).findFirst();
                            } else {
                                lastMessage = realmMessages.createObject(LastMessage.class);
                            }
                            lastMessage.setJid(jid);
                            // LastMessage stores the display text from MessageUtil, while
                            // MessageFromChat above stores the raw "data" value.
                            lastMessage.setMessage(messageContent);
                            lastMessage.setTime(getTime());
                            lastMessage.setMessageID(rMessage.getStanzaId());
                            if (type == MessageType.Contact.getType()) {
                                lastMessage.setSentOrReceived("received contact");
                            }
                            if (type == MessageType.Location.getType()) {
                                lastMessage.setSentOrReceived("received location");
                            }
                            if (type == MessageType.Normal.getType()) {
                                lastMessage.setSentOrReceived("received");
                            }
                            if (type == MessageType.Image.getType()) {
                                lastMessage.setSentOrReceived("received image");
                            }
                            if (type == MessageType.Sticker.getType()) {
                                lastMessage.setSentOrReceived("received sticker");
                            }
                            if (type == MessageType.Audio.getType()) {
                                lastMessage.setSentOrReceived("received audio");
                            }
                            if (type == MessageType.Video.getType()) {
                                lastMessage.setSentOrReceived("received video");
                            }
                            if (type == MessageType.Presence.getType()) {
                                lastMessage.setSentOrReceived("received presence");
                            }
                            if (type == MessageType.Map.getType()) {
                                lastMessage.setSentOrReceived("received map");
                            }
                            if (type == MessageType.GroupChat.getType()) {
                                lastMessage.setSentOrReceived("received groupchat");
                            }
                            lastMessage.setReadStatus("unread");
                            lastMessage.setType(type);
                            lastMessage.setSentStatus(0);
                            realmMessages.commitTransaction();

                            boolean exists = false;
                            String friendName = null;
                            RealmQuery<Friend> query = realmMessages.where(Friend.class)
                                    .equalTo("jid", jid);
                            // Uses the same naming rule as reDownloadFiles: the stored friend
                            // name, or "+" plus the part of the jid before "@".
                            if (query != null && query.findAll() != null && query.findAll().size() > 0) {
                                friendName = query.findAll().get(0).getFriendName();
                                exists = true;
                            }
                            if (!exists) {
                                friendName = "+" + jid.split("\\@")[0];
                            }

                            // Closed before any download or notification; addPathToDB opens its
                            // own instance when a download finishes.
                            realmMessages.close();
                            // For media types, the badge and notification wait until the download
                            // completes, through addPathToDB; every other type updates the badge
                            // and notifies the user right away.
                            if (type == MessageType.Image.getType()
                                    || type == MessageType.Video.getType()
                                    || type == MessageType.Audio.getType()) {

                                downloadAndSaveFile(messageDecodedJSONLess, type, jid,
                                        friendName, messageContent);
                            } else {


                                new MessageUtil().updateAppBadge(ConnectionService.this);
                                notificationUtil = new NotificationUtil(context);
                                notificationUtil.notifyUser(messageContent, friendName, jid);
                            }
                        } else if (rMessage.getType() == Message.Type.error) {
                            // Error stanzas are passed to handleError and nothing is stored for
                            // them.
                            handleError(rMessage);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the five single-entry maps that DownloadTask receives, in the fixed order full URL,
     * base URL, method, file name and folder; the folder depends on the media type and stays null
     * for any other type.
     */
    private void downloadAndSaveFile(String fileName, int type, final String jid, final String friendName, final String messageContent) {
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", "https://media.chat.example");
        Map<String, String> urlFullMap = new HashMap<>();
        urlFullMap.put("urlFull", "https://media.chat.example:9082/storage/media/");
        Map<String, String> methodMap = new HashMap<>();
        methodMap.put("method", "post");
        Map<String, String> fileNameMap = new HashMap<>();
        fileNameMap.put("fileName", fileName);
        String filePath = null;
        if (type == MessageType.Image.getType()) {
            filePath = "JALRAREL/Media/Pictures/Received";
        }
        if (type == MessageType.Video.getType()) {
            filePath = "JALRAREL/Media/Videos/Received";
        }
        if (type == MessageType.Audio.getType()) {
            filePath = "JALRAREL/Media/Audios/Received";
        }
        Map<String, String> filePathMap = new HashMap<>();
        filePathMap.put("filePath", filePath);
        // The callback writes to the database only for a non-empty saved path, so a failed
        // download leaves the stored row unchanged and sends no notification.
        new DownloadTask(this,
                new DownloadTaskListener() {
                    @Override
                    public void onFileDownloadCompleted(String fileNameWithPath) {
                        if (fileNameWithPath != null && fileNameWithPath.length() > 0) {
                            addPathToDB(fileNameWithPath, fileName, jid, friendName, messageContent);
                        }
                    }
                }).execute(urlFullMap, urlMap, methodMap, fileNameMap, filePathMap);
    }

    private void processFileData(String fileNameWith, int type, String jid, String message) {
    }

    /**
     * Finds the row by sender and original file name, replaces the name with the saved path and
     * sets status 4. When the connection is up, it sends a delivery receipt and moves the row to
     * 1; it then updates the badge and notifies the user.
     */
    private void addPathToDB(String fileNameWithPath, String fileName, String jid, String friendName, String messageContent) {
        Realm realmFile = Realm.getInstance(this, "Messages.realm");
        realmFile.beginTransaction();

        final RealmQuery<MessageFromChat> query = realmFile.where(MessageFromChat.class)
                .equalTo("jid", jid)
                .equalTo("message", fileName);
        if (query != null && query.findAll() != null && query.findAll().size() > 0) {
            // Only the first matching row is updated, even if the same file name appears more than
            // once for this sender.
            MessageFromChat item = query.findFirst();
            item.setMessage(fileNameWithPath);
            item.setSentStatus(4);
            if (XMPPServerConnection.getInstance().getConnection().isConnected()
                    && XMPPServerConnection.getInstance().getConnection().isAuthenticated()) {

                // The receipt stanza carries the stored message ID, so the sender can match it to
                // its own message.
                Stanza deliveryReceipt = new Message(item.getJid());
                deliveryReceipt.addExtension(new DeliveryReceipt(item.getMessageID()));

                try {
                    XMPPServerConnection.getInstance().getConnection().sendStanza(deliveryReceipt);
                    // The status only becomes 1 after sendStanza returns; if it throws, the row
                    // stays at 4.
                    item.setSentStatus(1);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }

            }

        }
        // Commit, badge update and notification all run whether or not a matching row was found.
        realmFile.commitTransaction();
        realmFile.close();
        new MessageUtil().updateAppBadge(this);
        notificationUtil = new NotificationUtil(context);
        notificationUtil.notifyUser(messageContent, friendName, jid);
    }

    private void handleError(Message rMessage) {
    }

    /**
     * Returns the friend name stored for the sender's jid, closing the Realm on every return path,
     * and returns null when no Friend row matches.
     */
    private String getDisplayName(String sender) {
        Realm realm = Realm.getInstance(this, "Messages.realm");
        RealmQuery<Friend> query = realm.where(Friend.class).
                equalTo("jid", sender);
        String number = null;
        if (query != null && query.findAll() != null && query.findAll().size() > 0) {
            number = query.findAll().get(0).getFriendName();
            realm.close();
            return number;
        }
        query = realm.where(Friend.class).
                equalTo("jid", sender);

        if (query != null && query.findAll() != null && query.findAll().size() > 0) {
            number = query.findAll().get(0).getFormattedNumber();
        }

        if (number != null && !number.equals("")) {
            realm.close();
            return number;
        }

        realm.close();
        return number;
    }

}
