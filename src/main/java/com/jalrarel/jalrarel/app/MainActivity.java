package com.jalrarel.jalrarel.app;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.service.SIPService;
import com.jalrarel.jalrarel.service.connection.ConnectionService;

/**
 * Home screen: one tab each for chats, contacts, social, profile and settings. It starts the XMPP
 * connection service and the SIP service, and keeps text shared into the app (ACTION_SEND,
 * "text/plain") in sharedText/sharedType until a chat is opened to send it.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

    /**
     * Text shared into the app and its MIME type. ChatsListActivity forwards them to the chat
     * window that is opened next, which clears them.
     */
    public static String sharedText;
    public static String sharedType;

    private TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        takeSharedText(getIntent());

        tabHost = getTabHost();
        addTab("chats", getResources().getString(R.string.main_tab_chats), ChatsListActivity.class);
        addTab("contacts", getResources().getString(R.string.main_tab_contacts), ContactsActivity.class);
        addTab("social", getResources().getString(R.string.main_tab_social), SocialActivity.class);
        addTab("profile", getResources().getString(R.string.main_tab_profile), ProfileActivity.class);
        addTab("settings", getResources().getString(R.string.main_tab_settings), SettingsActivity.class);

        startServices();
    }

    private void addTab(String tag, String label, Class<?> activityClass) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(label);
        tabSpec.setContent(new Intent(this, activityClass));
        tabHost.addTab(tabSpec);
    }

    /**
     * Only a plain text share is taken; anything else leaves the statics as they are.
     */
    private void takeSharedText(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null && text.length() > 0) {
                sharedText = text;
                sharedType = type;
            }
        }
    }

    /**
     * The connection service is started only when there is no logged in connection, as the chat
     * list does, so a running login is not started twice.
     */
    private void startServices() {
        if (XMPPServerConnection.getInstance().getConnection() == null ||
                !XMPPServerConnection.getInstance().getConnection().isConnected() ||
                !XMPPServerConnection.getInstance().getConnection().isAuthenticated()) {
            startService(new Intent(this, ConnectionService.class));
        }
        startService(new Intent(this, SIPService.class));
    }
}
