/*
 * Routes the user at launch. A stored jid in SecurePreferences, or at least one User in the
 * Messages.realm database, sends the user straight to MainActivity and closes this screen.
 * Otherwise the register button is revealed: at once when offline, or after a server check keyed
 * by the device id reports the device as unregistered. The button opens RegisterActivity only
 * while mobile or wifi connectivity is present. connectAndLogin builds a ConnectionService login
 * intent, and listenToEmojis wires an emoji popup to the editEmojicon field.
 */
package com.jalrarel.jalrarel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarel.jalrarel.AsyncTasks.BaseAsyncTask;
import com.jalrarel.jalrarel.account.AccountInfo;
import com.jalrarel.jalrarel.interfaces.BaseAsyncTaskListener;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.service.connection.ConnectionService;
import com.jalrarel.jalrarel.storage.PrefsAppManager;
import com.jalrarel.jalrarel.util.ConnectionChecker;
import com.jalrarel.jalrarel.util.RestClient;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends ActionBarActivity{

    /**
     * HTTP method sent with the registration-status request.
     */
    private static final String METHOD = "POST";
    /**
     * String flags, "true" or "false", handed to ConnectionService as intent extras.
     */
    private String registerUser = "false";

    private ActionBar actionBar;
    private EditText etUserId;
    private PrefsAppManager prefsAppManager;
    private Button bRegister;
    private String saveUsername = "false";
    private BaseAsyncTaskListener baseAsyncTaskListener;
    /**
     * Static references to the most recently created instance, set in onCreate.
     */
    public static Context context;
    private EmojiconsPopup popup;
    private EditText etEmoji;
    private AccountInfo accountInfo;
    private String userName;
    public static Activity welcomeActivity;
    private Button bLogin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        Typeface tfLight = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Light.ttf");

        TextView tvWelcome = (TextView) findViewById(R.id.tvWelcome);

        tvWelcome.setTypeface(tfLight);

        Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        context = WelcomeActivity.this;
        welcomeActivity = WelcomeActivity.this;
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.activity_title);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.hide();

        // Only whether a jid is stored decides the route; the value itself is not used here.
        SecurePreferences prefs = new SecurePreferences(WelcomeActivity.this, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
        String jid = prefs.getString("jid");
        prefs.getString("password");
        if (jid != null ) {
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
            finish();

        } else {


            // Queried only when no jid is stored; the realm is closed on both branches before
            // navigating or continuing.
            Realm realm = Realm.getInstance(this, "Messages.realm");
            RealmQuery<User> query;
            query = realm.where(User.class);
            RealmResults<User> results = query.findAll();

            // Any stored User, even a single row, sends the user on to MainActivity.
            if (results.size() >= 1) {
                realm.close();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                realm.close();
                // Only mobile or wifi counts as online; any other status from ConnectionChecker
                // takes the offline branch.
                if (ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_MOBILE || ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_WIFI) {
                    checkIfUserWasPreviouslyRegistered();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.no_internet_warning), Toast.LENGTH_LONG).show();
                    // Without the status check the register button is shown at once; online, the
                    // server reply shows it for an unregistered device.
                    findViewById(R.id.bRegister).setVisibility(View.VISIBLE);
                }
                // Connectivity is checked again at click time, as it can change after startup; an
                // offline click only shows the warning.
                findViewById(R.id.bRegister).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_MOBILE || ConnectionChecker.getConnectivityStatus(context) == ConnectionChecker.TYPE_WIFI) {
                            Intent intent = new Intent(WelcomeActivity.this, RegisterActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.no_internet_warning), Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }

    }

    /**
     * The popup sits over root_view, is sized to the soft keyboard, opens when the keyboard opens
     * and closes with it; each emoji clicked in its grid is appended to etEmoji.
     */
    private void listenToEmojis() {
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.root_view);
        etEmoji = (EditText) findViewById(R.id.editEmojicon);
        popup = new EmojiconsPopup(rl, this);
        popup.setSizeForSoftKeyboard();
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                etEmoji.append(emojicon.getEmoji());
            }
        });
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A key-down DEL event sent to the field deletes a character as the keyboard's
                // backspace would.
                KeyEvent event = new KeyEvent(
                        0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                etEmoji.dispatchKeyEvent(event);
            }
        });
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                if (!popup.isShowing()) {
                    popup.showAtBottom();
                }
            }

            @Override
            public void onKeyboardClose() {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
    }


    /**
     * Passes four single-entry maps to BaseAsyncTask in the order url, method, imei, type; the
     * imei value is the TelephonyManager device id. Only the HTTP reply is handled; the XMPP
     * completion callback does nothing.
     */
    public void checkIfUserWasPreviouslyRegistered() {
        final Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", "https://service.example/appUser");
        final Map<String, String> methodMap = new HashMap<>();
        methodMap.put("method", METHOD);
        final Map<String, String> imeiMap = new HashMap<>();
        imeiMap.put("imei", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        final Map<String, String> typeMap = new HashMap<>();
        typeMap.put("type", "checkUserRegistrationStatus");
        BaseAsyncTask baseAsyncTask = new BaseAsyncTask(this, new BaseAsyncTaskListener() {
            @Override
            public void onResponse(HttpResponse response) {

                // Only a 200 or 201 with a non-empty body is processed; a null response, any other
                // status or an empty body leaves the register button as it is.
                if (response != null && (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 201)) {
                    String responseJsonString = new RestClient().getStringFromResponse(response);
                    if (responseJsonString != null && !responseJsonString.equals("")) {
                        try {
                            Log.e("RESPONSE", responseJsonString);
                            processResponse(responseJsonString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onTaskCompleted(AbstractXMPPConnection conn) {

            }
        });
        baseAsyncTask.execute(urlMap,methodMap, imeiMap, typeMap);
    }

    /**
     * Reads regStatus and reveals the register button when it equals "Unregistered" ignoring case,
     * e.g. "UNREGISTERED"; any other value leaves it alone. A missing key throws JSONException,
     * which onResponse prints.
     */
    private void processResponse(String responseJsonString) throws JSONException {
        JSONObject json = new JSONObject(responseJsonString);

        String regStatus = json.getString("regStatus");

        if (regStatus.equalsIgnoreCase("Unregistered")) {
            findViewById(R.id.bRegister).setVisibility(View.VISIBLE);
        }

    }


    /**
     * With userName set, the jid is that name and the registerUser flag is passed. Otherwise the
     * jid is the text of etUserId, stored through prefsAppManager and flagged with saveUsername
     * "true". In both cases the service receives it under "jid".
     */
    private void connectAndLogin() {
        Intent intent = new Intent(this, ConnectionService.class);
        String jid;
        if (userName != null) {
            jid = userName;
            intent.putExtra("registerUser", registerUser);
            intent.putExtra("jid", jid);
        } else {
            jid =etUserId.getText().toString();
            saveUsername = "true";
            prefsAppManager.setXMPPUsername(jid);
            intent.putExtra("saveUsername", saveUsername);
            intent.putExtra("jid", jid);
        }

        startService(intent);
    }



    /**
     * An empty body without a super call, so no view state is saved into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {}

    /**
     * Back finishes this activity outright.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
