/*
 * Registers the device's SIP account with Android's SIP stack so incoming calls can be received.
 * When the device is online, registerSIPService takes the first User stored in the Messages Realm.
 * It builds a profile from the local part of that user's jid and its decrypted password, then
 * opens the profile on a SipManager. The profile, manager and call receiver are static fields on
 * SIPService, shared with it; the profile and manager are built only while those fields are null.
 * Incoming calls arrive as a broadcast with a private action, which the registered
 * IncomingCallReceiver catches.
 */
package com.jalrarel.jalrarel.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;

import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.service.SIPService;
import com.jalrarel.jalrarel.util.ConnectionChecker;
import com.jalrarel.jalrarel.voip.IncomingCallReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;

public class SIPServerConnection {
    private static SIPServerConnection instance = null;

    /**
     * Lazily creates the single shared instance; synchronized so two threads calling at once
     * cannot create two.
     */
    public static synchronized SIPServerConnection getInstance(){
        if(instance==null)
        {
            instance = new SIPServerConnection();
        }
        return instance;
    }

    /**
     * Offline calls skip all setup. The returned SipManager stays null if no User is stored and no
     * earlier call built one.
     */
    public SipManager registerSIPService(Context context){
        if((ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_WIFI) || (ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_MOBILE)){
            Realm realm = Realm.getInstance(context, "Messages.realm");
            RealmResults<User> users =
                    realm.where(User.class).findAll();

            if(users!=null) {

                if(users.size() > 0){

                    // Only the first stored User is used; a jid such as "user1@host" supplies
                    // "user1" as the SIP username below.
                    String sipUserNameAndDomain = users.get(0).getJid();
                    // The stored password is encrypted, so it is decrypted with the same
                    // preferences file and key name used for the other credentials.
                    String password = new SecurePreferences(context, "jalrarel_prefs", "PREFS_SECRET_KEY", true).decrypt(users.get(0).getPassword());
                    try {
                        // Built once only, so a later call with a different stored User keeps the
                        // first profile; the builder throws ParseException when the name and
                        // domain do not form a valid SIP URI.
                        if(SIPService.sipProfile == null) {
                            SipProfile.Builder builder = new SipProfile.Builder((sipUserNameAndDomain.split("\\@")[0]), "chat-host.example");
                            builder.setPassword(password);
                            SIPService.sipProfile = builder.build();
                        }
                        if(SIPService.sipManager == null) {
                            SIPService.sipManager = SipManager.newInstance(context);
                        }
                        final Intent incomingCallIntent = new Intent();
                        incomingCallIntent.setAction("android.jalrarel.INCOMING_CALL");
                        // The SIP stack sends this broadcast for each incoming call; its action
                        // must match the filter registered below, or the receiver never sees
                        // calls.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, incomingCallIntent, 2);
                        try {
                            SipRegistrationListener listener = new SipRegistrationListener() {
                                @Override
                                public void onRegistrationDone(String s, long l) {

                                }

                                @Override
                                public void onRegistering(String s) {

                                }

                                @Override
                                public void onRegistrationFailed(String s, int i, String s1) {

                                }
                            };
                            // Attached before open, so registration events for this profile's URI
                            // reach the listener.
                            SIPService.sipManager.setRegistrationListener(SIPService.sipProfile.getUriString(), listener);
                            SIPService.sipManager.open(SIPService.sipProfile, pendingIntent, null);
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("android.jalrarel.INCOMING_CALL");
                            // Each successful call creates and registers a new receiver and stores
                            // it on SIPService, replacing the earlier reference.
                            SIPService.callReceiver = new IncomingCallReceiver();
                            context.registerReceiver(SIPService.callReceiver, filter);

                        } catch (SipException e) {
                            e.printStackTrace();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
            // Closed whether or not a User was found, so the Realm instance is not left open.
            realm.close();
        }

        return SIPService.sipManager;
    }
}
