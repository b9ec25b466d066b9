/*
 * Lists every Friend stored in Messages.realm as a row showing name, status and unread-message
 * count, and opens ChatWindowActivity when a row is tapped. The list is rebuilt in onCreate,
 * onResume and onRestart, and each rebuild opens and closes its own Realm instance. After a
 * restart both onRestart and onResume run, so the list is built twice. When there are no friends,
 * a "no contacts" text replaces the list.
 */
package com.jalrarel.jalrarel.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.primitives.Ints;
import com.jalrarel.jalrarel.adapters.FriendsListCustomAdapter;
import com.jalrarel.jalrarel.adapters.FriendsListRow;
import com.jalrarel.jalrarel.constants.Constants;
import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.service.connection.ConnectionService;
import com.jalrarel.jalrarel.storage.PrefsAppManager;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends ActionBarActivity implements AdapterView.OnItemClickListener,Constants{

    private ListView lvFriendsList;
    private ActionBar actionBar;
    private Realm realm;
    /**
     * Rebuilt on each refresh only when at least one friend exists; its order matches the Friend
     * findAll order that onItemClick relies on.
     */
    private List<FriendsListRow> friendsListRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts_activity);
        actionBar = getSupportActionBar();
        actionBar.hide();

        lvFriendsList = (ListView) findViewById(R.id.lv_friends_list);

        populateFriendsList();
    }


    private void populateFriendsList(){
        // Reassigns the field each time; the instance is closed at the end of this method, so it
        // is not used afterwards.
        realm = Realm.getInstance(this, "Messages.realm");
        RealmQuery<Friend> query = realm.where(Friend.class);

        RealmResults<Friend> friends = query.findAll();

        if (friends != null){
            if (friends.size() > 0) {
                friendsListRows = new ArrayList<FriendsListRow>();
                for (Friend friend : friends){
                    int unReadNumber = 0;

                    String jid = friend.getJid();

                    // The unread count is the number of MessageFromChat rows with this friend's
                    // jid and readStatus "unread".
                    if ((realm.where(MessageFromChat.class).equalTo("jid", jid).equalTo("readStatus","unread") != null) && realm.where(MessageFromChat.class).equalTo("jid", jid).equalTo("readStatus","unread").count() > 0){
                        // Guava's checkedCast throws IllegalArgumentException if the long count
                        // does not fit in an int.
                        unReadNumber = Ints.checkedCast(realm.where(MessageFromChat.class).equalTo("jid", jid).equalTo("readStatus", "unread").count());
                    }

                    String nickName = friend.getFriendName();
                    String status = friend.getStatus();
                    // A null or empty status falls back to the default status string resource.
                    if (status ==null || status.length() <= 0){
                        status = getResources().getString(R.string.using_jalrarel);
                    }

                    String profilePicUri = friend.getProfilePic();


                    FriendsListRow friendsListRow = new FriendsListRow(nickName, "MOBILE", status, unReadNumber, profilePicUri);
                    friendsListRows.add(friendsListRow);
                }

                FriendsListCustomAdapter friendsListCustomAdapter = new FriendsListCustomAdapter(this, friendsListRows);
                lvFriendsList.setAdapter(friendsListCustomAdapter);
                // The click listener is attached only when rows exist, so the empty state has no
                // tap handling.
                lvFriendsList.setOnItemClickListener(this);
            } else {
                // Empty case: loads the Roboto font from assets, shows tv_no_contacts and hides
                // the list.
                Typeface tfReg = Typeface.createFromAsset(getAssets(), "fonts/roboto-regular.ttf");
                TextView textView = (TextView) findViewById(R.id.tv_no_contacts);
                textView.setTypeface(tfReg);
                textView.setVisibility(View.VISIBLE);
                lvFriendsList.setVisibility(View.GONE);
            }
        }

        realm.close();

        Handler h = new Handler(Looper.getMainLooper());

        h.post(new Runnable() {
            @Override
            public void run() {

                final CountDownTimer cTimer = new CountDownTimer(2000, 1000){
                    public void onTick(long millisUntilFinished){
                    }
                    public void onFinish(){
                    }
                };
                cTimer.start();
            }
        });
    }

    /**
     * Restarts ConnectionService by stopping and then starting it whenever the shared XMPP
     * connection is null, disconnected or unauthenticated; a connected and authenticated
     * connection leaves the service alone.
     */
    private void connectAndLogin(){
        PrefsAppManager prefsAppManager = new PrefsAppManager(this);
        String userName = prefsAppManager.getXMPPUsername().get("");
        Intent intent = new Intent(this, ConnectionService.class);
        intent.putExtra("jid", userName);

        if(XMPPServerConnection.getInstance().getConnection() == null || !XMPPServerConnection.getInstance().getConnection().isConnected() || !XMPPServerConnection.getInstance().getConnection().isAuthenticated()){
            Intent restartIntent = new Intent(this, ConnectionService.class);
            stopService(restartIntent);
            startService(restartIntent);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ChatWindowActivity.class);
        Realm realm =  Realm.getInstance(this, "Messages.realm");
        // the rows were built from all friends in this order, so the position picks the friend
        String jid = realm.where(Friend.class).findAll().get(position).getJid();
        intent.putExtra("jid", jid);
        // The caller extra carries this activity's name to ChatWindowActivity.
        intent.putExtra("caller", "ContactsActivity");
        realm.close();

        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onBackPressed() {
        // Back simply closes this screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        populateFriendsList();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        populateFriendsList();
    }
}
