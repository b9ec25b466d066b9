/*
 * Holds the app's single XMPP connection and sets it up. When the device is online and not already
 * connected, setConnection takes credentials from encrypted preferences, or else from the first
 * stored User. It connects over required TLS and logs in. Once logged in, it installs a message
 * listener, saves the user's vCard once and starts a user import. Incoming messages go
 * synchronously to ConnectionService's shared listener. When connecting or login fails, or
 * connectionListener sees a normal close, retrying is handed to ConnectionService by starting it.
 */
package com.jalrarel.jalrarel.data;

import android.content.Context;
import android.content.Intent;

import com.jalrarel.jalrarel.AsyncTasks.XMPPUserSearchTask;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.service.connection.ConnectionService;
import com.jalrarel.jalrarel.storage.PrefsAppManager;
import com.jalrarel.jalrarel.util.BaseApplication;
import com.jalrarel.jalrarel.util.ConnectionChecker;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Session;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

public class XMPPServerConnection {
    private static XMPPServerConnection instance = null;
    private AbstractXMPPConnection connection;
    private PrefsAppManager prefsAppManager;
    private PacketListener packetListener;

    /**
     * Lazily creates the single shared instance; synchronized so concurrent first calls cannot
     * create two.
     */
    public static synchronized XMPPServerConnection getInstance(){
        if(instance==null)
        {
            instance = new XMPPServerConnection();
        }
        return instance;
    }



    /**
     * Only a normal close triggers action, a call to reconnect; a close on error and the
     * reconnection callbacks do nothing here.
     */
    public ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection xmppConnection) {

        }

        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean b) {

        }

        @Override
        public void connectionClosed() {
            reconnect();
        }

        @Override
        public void connectionClosedOnError(Exception e) {

        }

        @Override
        public void reconnectingIn(int i) {

        }

        @Override
        public void reconnectionSuccessful() {

        }

        @Override
        public void reconnectionFailed(Exception e) {

        }
    };

    /**
     * The preferences manager is created on first use from the application context, since no
     * Context is passed in; the stored XMPP username goes to ConnectionService as the "jid" extra.
     */
    private void reconnect() {
        if (prefsAppManager == null) {
            prefsAppManager = new PrefsAppManager(BaseApplication.getAppContext());
        }
        String userName = prefsAppManager.getXMPPUsername().get("");
        Intent intent = new Intent(BaseApplication.getAppContext(), ConnectionService.class);
        intent.putExtra("jid", userName);
        BaseApplication.getAppContext().startService(intent);
    }



    /**
     * The listener must be built first, because it is the object registered below. It is
     * registered with the message filter only, so presence, IQ and session stanzas do not reach
     * it. The connection fetched through the singleton is the one setConnection just
     * authenticated.
     */
    private void addPacketListeners() {

        addPacketListener();

        PacketTypeFilter filterForMessages = new PacketTypeFilter(Message.class);
        PacketTypeFilter filterForPresence = new PacketTypeFilter(Presence.class);
        PacketTypeFilter filterForSession = new PacketTypeFilter(Session.class);
        PacketTypeFilter filterForIQ = new PacketTypeFilter(IQ.class);
        PacketTypeFilter filterForUnparsedIQ = new PacketTypeFilter(UnparsedIQ.class);

        AbstractXMPPConnection connection = XMPPServerConnection.getInstance().getConnection();
        // Synchronous, so messages are handed on one at a time in the order they arrive.
        connection.addSyncStanzaListener(packetListener, filterForMessages);
    }

    private void addPacketListener(){
        packetListener = new PacketListener() {

            // Forwards each Message to ConnectionService's shared listener together with the value
            // 2; the instanceof test repeats the filter's type check.
            @Override
            public void processPacket(Stanza packet) {

                if(packet instanceof Message)
                    ConnectionService.listenerConnectionService.processPacket(packet,2);

            }
        };
    }



    /**
     * Formats the current time as 12-hour hours and minutes with an AM/PM marker in the default
     * locale, e.g. 14:05 becomes "02:05 PM".
     */
    String getTime(){
        long timeInMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        return dateFormat.format( calendar.getTime() );
    }


    /**
     * Null until setConnection reaches the connect step; afterwards holds the latest connection
     * object, whether connected or not.
     */
    public AbstractXMPPConnection getConnection(){
        return connection;
    }

    /**
     * Credentials come from the "jid" and "password" preference strings, both of which must be
     * non-empty, or else from the first User in the Messages Realm. With neither source available,
     * it calls requestCredentialsFromServer instead of connecting.
     */
    public void setConnection(Context context){

        //only connect when online and not connected already
        if((ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_WIFI) || (ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_MOBILE)){
            if((connection != null) && (connection.isConnected()))
                return;


            SecurePreferences settings = new SecurePreferences(context, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
            String hwiID = settings.getString("jid");
            String password = settings.getString("password");

            boolean userDetailsExist = false;

            if((hwiID!=null)&&(!hwiID.isEmpty())){
                if((password!=null)&&(!password.isEmpty())){
                    userDetailsExist = true;
                }
            }



            /**
             *  Fall back to the account stored in the device's database
             *  when the preferences hold no credentials.
             */
            if(!userDetailsExist){
                Realm realm = Realm.getInstance(context, "Messages.realm");

                RealmQuery<User> query = realm.where(User.class);

                if(query!=null){
                    RealmResults<User> results = query.findAll();
                    if(results!=null){
                        if(results.size()>=1){
                            userDetailsExist = true;

                            hwiID = results.get(0).getJid();

                            // Keeps only the local part, so "user1@chat-host.example" becomes
                            // "user1"; the stored password is decrypted with the preferences' key.
                            hwiID = hwiID.split("\\@")[0];
                            password = settings.decrypt(results.get(0).getPassword());
                        }
                    }
                }
                // Closed whether or not a User was found, so the Realm instance is not held open.
                realm.close();
            }




            // Maps found credentials to case 0 and missing ones to case 1, so the default branch
            // is never reached.
            switch(userDetailsExist ? 0 : 1){
                case 0: {
                    /**
                     * Only set up the XMPP connection once the required
                     * user account fields are available.
                     */

                    XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
                    // Split again because a jid from the preferences may still include the domain;
                    // a value without "@" passes through unchanged.
                    builder.setUsernameAndPassword(hwiID.split("\\@")[0], password);
                    builder.setHost("chat-host.example");
                    builder.setPort(5222);
                    builder.setServiceName("chat-host.example");
                    builder.setResource("JALRAREL");
                    // Timeout is in milliseconds, so six seconds; port 5222 above is the standard
                    // XMPP client port.
                    builder.setConnectTimeout(6000);
                    builder.setSendPresence(true);
                    // Connecting without TLS is refused, which leaves the connection closed and
                    // leads to the retry branch below.
                    builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);


                    XMPPTCPConnectionConfiguration config = builder.build();
                    // These set class-wide defaults, so they are set before this connection
                    // object is created, which takes them.
                    XMPPTCPConnection.setUseStreamManagementDefault(true);
                    XMPPTCPConnection.setUseStreamManagementResumptiodDefault(true);
                    // A new connection object is made on every attempt and replaces the previous
                    // one.
                    connection = new XMPPTCPConnection(config);



                    try {
                        // Failures are only printed; the isConnected and isAuthenticated checks
                        // below decide what happens next.
                        connection.connect();
                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    }

                    // Login is tried only on a live stream; if it fails, the connection stays
                    // unauthenticated.
                    if (connection.isConnected()) {

                        try {
                            connection.login();
                        } catch (XMPPException e) {
                            e.printStackTrace();
                        } catch (SmackException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                    //Check if you are connected and authenticated and start listening for incoming XMPP stanzas
                    if (connection.isConnected() && connection.isAuthenticated()) {

                        // Listeners, the vCard and the user import run only after authentication,
                        // because they send or receive stanzas as this user.
                        addPacketListeners();


                        //VCard
                        checkIfVCardIsRegistered(connection, context);

                        //Import users
                        new XMPPUserSearchTask(context).execute();


                    }else{// connection is closed, let the service retry
                        // Any failure to connect or authenticate hands retrying to the connection
                        // service. A stream left open after a failed login is closed, so the
                        // next try logs in again instead of keeping it.
                        connection.disconnect();
                        // Unlike reconnect, this start carries no "jid" extra.
                        Intent intent = new Intent(context, ConnectionService.class);
                        context.startService(intent);
                    }

                    break;
                }

                case 1: {
                    // Reached only when neither the preferences nor the database hold credentials;
                    // no connection object is built in this case.
                    requestCredentialsFromServer(context);
                    break;
                }
                default: {
                    break;
                }

            }



        }

    }

    private void requestCredentialsFromServer(final Context context) {
    }

    public void configure(ProviderManager pm){

    }

    public void disconnectFromXMPPServer(){
        // Requires setConnection to have built a connection first; before that, connection is null
        // and this throws NullPointerException.
        connection.disconnect();
    }


    /**
     * Runs until the "vcard_saved" preference reads "true". That flag is set only after a save
     * succeeds, so any failure makes the next authenticated setConnection try again.
     */
    private void checkIfVCardIsRegistered(XMPPConnection xmppConnection, Context context) {
        SecurePreferences settings = new SecurePreferences(context, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
        if((settings.getString("vcard_saved") == null)||(!(settings.getString("vcard_saved").equals("true")))){

            // Registers the vCard IQ parser before loading, so the server's reply is read as a
            // VCard.
            ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
            VCardManager manager = VCardManager.getInstanceFor(xmppConnection);
            VCard myVcard = null;
            try {
                myVcard = manager.loadVCard();
            } catch (SmackException.NoResponseException e) {
                // With no reply from the server, a blank VCard is saved instead; on an error reply
                // or lost connection myVcard stays null and nothing is saved.
                myVcard = new VCard();
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

            if(myVcard!=null){
                try {
                    // The jid this connection logged in with, from preferences or the database.
                    myVcard.setJabberId(xmppConnection.getUser().split("\\@")[0]);
                    // Only the Jabber ID was changed, so a loaded card keeps its other fields; a
                    // user "user1@chat-host.example/JALRAREL" is stored as "user1".
                    manager.saveVCard(myVcard);

                    settings.put("vcard_saved", "true");



                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                }
            }


        }
    }

}
