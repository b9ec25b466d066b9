/*
 * Runs the phone-number verification step of registration. It reads the user's number, password,
 * email, country and verification mode from the launching intent. It then takes a five-digit code
 * from the text field, from an incoming number handed over in the intent, or from
 * IncomingVerificationEvent posts on the default EventBus, and sends everything to the
 * registration service through BaseAsyncTask. processResponse parses the JSON reply. Once both
 * server-side flags report "added", it disables the call receiver, stores credentials in
 * SecurePreferences, writes a User row to Realm, starts an XMPP login task and replaces this
 * screen with MainActivity.
 */
package com.jalrarel.jalrarel.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrarel.jalrarel.AsyncTasks.BaseAsyncTask;
import com.jalrarel.jalrarel.AsyncTasks.ConnectAndLoginTask;
import com.jalrarel.jalrarel.data.IncomingVerificationEvent;
import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.extensions.MyVCardManager;
import com.jalrarel.jalrarel.interfaces.BaseAsyncTaskListener;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.receivers.IncomingCallReceiver;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.util.ConnectionChecker;
import com.jalrarel.jalrarel.util.RestClient;
import com.jalrarel.jalrarel.util.ToastUtil;

import de.greenrobot.event.EventBus;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeVerificationActivity extends ActionBarActivity{

    private ActionBar actionBar;
    private String phoneNumber;
    /**
     * Chooses the verificationMethod value sent to the server: "missedCall" when true, "sms" when
     * false, which is also the default when the extra is absent.
     */
    private boolean isUseMissedCallVerification;
    /**
     * Digits expected in front of the code in the caller's number. The first successful parse
     * overwrites it with its digits-only form, so later contains checks use that form.
     */
    private String leadingNumbersOfMissedCall;
    private String phoneNumberFromReceiver;
    private String phoneNumberSanitized;
    /**
     * Last code taken from the text field, the incoming number or an SMS event; onResume resends
     * it when it is non-empty and no request has been created or the last one was cancelled.
     */
    private String code;
    private EditText etVerificationCode;
    private Button bVerify;
    private String IMEI;
    private String OS;
    private String OSVersion;
    private String password;
    private String email;
    private String country;
    /**
     * Server flag from a "verified" reply. Both this and addFixedUserDetails must equal "added",
     * ignoring case, before registration is finished; being fields, they keep values across
     * replies.
     */
    private String addEjabberdUser = null;
    private String addFixedUserDetails = null;
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Most recent registration request. onResume and onEvent inspect it so that they do not start
     * a second request while one is running.
     */
    private BaseAsyncTask task;
    /**
     * True from onResume or onRestart until onPause or onStop; onEvent only sends a request while
     * it is true.
     */
    public boolean isInFront = true;

    public interface FinishActivityListener {

        void onFinishActivityNeeded(Context context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        isInFront = true;
        setContentView(R.layout.activity_code_verification);
        Intent activityIntent = getIntent();
        // getStringExtra yields null for any missing extra, and the later checks treat null the
        // same as an empty string.
        isUseMissedCallVerification = activityIntent.getBooleanExtra("isUseMissedCallVerification",false);
        phoneNumber = activityIntent.getStringExtra("phoneNumber");
        password = activityIntent.getStringExtra("password");
        email = activityIntent.getStringExtra("email");
        country = activityIntent.getStringExtra("country");
        leadingNumbersOfMissedCall = activityIntent.getStringExtra("leadingNumbersOfMissedCall");
        //put found phone number from call receiver into the var, if it is not empty
        RegisterActivity.incomingPhoneNumber = activityIntent.getStringExtra("incomingPhoneNumber");

        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_activity_code_verification);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3c93c9")));

        // The views must be looked up before the incoming-number parsing below, because that code
        // writes the found code into etVerificationCode.
        etVerificationCode = (EditText)findViewById(R.id.etVerificationCode);
        bVerify = (Button)findViewById(R.id.bVerify);

        //if incoming verification number is not empty
        if (RegisterActivity.incomingPhoneNumber != null && RegisterActivity.incomingPhoneNumber.length() > 0){
            //parse incoming phone number
            if (leadingNumbersOfMissedCall != null && leadingNumbersOfMissedCall.length() > 0){
                //if incoming number contains leading like 11235 or 00235 etc.
                if (RegisterActivity.incomingPhoneNumber.contains(leadingNumbersOfMissedCall)){
                    //1. cut the leading 11235 or 00235 depends on leadingNumbersOfMissedCall
                    //2. get 5 digit verification code, if that many digits follow the leading ones
                    phoneNumberSanitized = RegisterActivity.incomingPhoneNumber.replaceAll("[^0-9]", "");
                    leadingNumbersOfMissedCall = leadingNumbersOfMissedCall.replaceAll("[^0-9]", "");
                    // Removes every occurrence of the leading digits, not only a prefix. Example:
                    // incoming "+1123548291" with leading "11235" sanitizes to "1123548291",
                    // leaves "48291" and gives code "48291". The contains check above runs on the
                    // raw, unsanitized number.
                    String codeDigits = phoneNumberSanitized.replace(leadingNumbersOfMissedCall,"");
                    // With fewer than five remaining digits no code is set and no request is sent,
                    // so the user must type the code.
                    if (codeDigits.length() >= 5){
                        code = codeDigits.substring(0, 5);
                        etVerificationCode.setText(code);
                        //as verification code found in incoming call, we don't need anymore to click on 'Verify' button.
                        if (!isFinishing()){
                            // Sends at once with codeVerifyNeeded "yes". Unlike onEvent, this path
                            // does not look at isInFront or at an existing task.
                            completeUserRegistration(true);
                            Log.e("CALLED ", "1");
                        }
                    }
                }
            }
        }

        bVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                code = etVerificationCode.getText().toString().trim();

                // Only the mobile and wifi connectivity types count as online; any other status
                // shows the no-internet toast and sends nothing.
                if (ConnectionChecker.getConnectivityStatus(CodeVerificationActivity.this) == ConnectionChecker.TYPE_MOBILE || ConnectionChecker.getConnectivityStatus(CodeVerificationActivity.this) == ConnectionChecker.TYPE_WIFI){
                    // The text is trimmed first, so a field holding only spaces also counts as
                    // empty.
                    if (code.equals("")) {
                        Toast.makeText(CodeVerificationActivity.this, getResources().getString(R.string.empty_code_warning), Toast.LENGTH_LONG).show();
                    } else {
                        completeUserRegistration(true);
                    }
                } else {
                    Toast.makeText(CodeVerificationActivity.this, getResources().getString(R.string.no_internet_warning), Toast.LENGTH_LONG).show();
                }

            }
        });
    }


    /**
     * Fills the IMEI, OS and OSVersion fields that completeUserRegistration reads.
     * TelephonyManager.getDeviceId needs the phone-state permission.
     */
    private void setAdditionalUserDetails () {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        IMEI = telephonyManager.getDeviceId();
        OS = "Android";
        // The OS version is sent as the numeric SDK level.
        OSVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
    }


    //Registering new user into the system
    private void completeUserRegistration(boolean isCodeVerifyNeeded) {
        // Must run first so the device fields are set before they are copied into the request maps
        // below.
        setAdditionalUserDetails();
        Map<String, String> url = null;
        Map<String, String> method = null;
        Map<String, String> imei = null;
        Map<String, String> type = null;
        Map<String, String> phoneNumber_post = null;
        Map<String, String> os = null;
        Map<String, String> osVersion = null;
        Map<String, String> password_post = null;
        Map<String, String> country_post = null;
        Map<String, String> code_post = null;
        Map<String, String> email_post = null;
        Map<String, String> verificationMethod_post = null;
		Map<String, String> phoneManifacturer_post = null;
        Map<String, String> codeVerifyNeeded_post = null;

        // Each request value goes into its own single-entry map, and all of them, the url and
        // method maps included, are passed to BaseAsyncTask.execute as varargs.
        url = new HashMap<>();
        url.put("url", "https://service.messenger.example/appUser");

        method = new HashMap<>();
        method.put("method", "post");

        imei = new HashMap<>();
        imei.put("imei", IMEI);

        type = new HashMap<>();
        type.put("type", "addNewUser");

        phoneNumber_post = new HashMap<>();
        phoneNumber_post.put("phoneNumber", phoneNumber);
		
		/*
		 * Here manufacturer and model of the phone are sent.
		 */
		phoneManifacturer_post = new HashMap<>();
		// Manufacturer and model are joined by a slash into a single value.
		phoneManifacturer_post.put("phoneManifacturer", android.os.Build.MANUFACTURER+"/"+android.os.Build.MODEL);
		

        code_post = new HashMap<>();
        code_post.put("code", code);

        email_post = new HashMap<>();
        email_post.put("email", email);

        country_post = new HashMap<>();
        country_post.put("country", country);

        password_post = new HashMap<>();
        password_post.put("password", password);

        os = new HashMap<>();
        os.put("os", OS);

        osVersion = new HashMap<>();
        osVersion.put("osVersion", OSVersion);

        codeVerifyNeeded_post = new HashMap<>();
        verificationMethod_post = new HashMap<>();
        // The verification mode comes from the intent extra read in onCreate.
        if (isUseMissedCallVerification){
            verificationMethod_post.put("verificationMethod","missedCall");
        } else {
            verificationMethod_post.put("verificationMethod","sms");
        }

        if (isCodeVerifyNeeded){
            codeVerifyNeeded_post.put("codeVerifyNeeded","yes");
        } else {
            codeVerifyNeeded_post.put("codeVerifyNeeded","no");
        }

        //Sending POST request to register new user
        task = new BaseAsyncTask(this, new BaseAsyncTaskListener() {
            @Override
            public void onTaskCompleted(AbstractXMPPConnection connection) {

            }

            @Override
            public void onResponse(HttpResponse response) {
                // Only bodies with status 200 or 201 are parsed; any other status is dropped
                // without a message to the user.
                if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 201) {
                    try {
                        // A JSONException thrown by processResponse, for example when
                        // codeVerificationResult is missing, ends up in the catch below and is
                        // only printed.
                        processResponse(new RestClient().getStringFromResponse(response));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        task.execute(url, method, imei, type, phoneNumber_post, os, osVersion, password_post, country_post, code_post, email_post, codeVerifyNeeded_post, verificationMethod_post,phoneManifacturer_post);

    }


    private void processResponse(String jsonResponse) throws JSONException {

        // An empty body leaves the screen unchanged.
        if (jsonResponse.length() > 0){

            JSONObject responseObject = null;

            try {
                // Unparsable JSON leaves responseObject null, and the whole reply is skipped.
                responseObject = new JSONObject(jsonResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (responseObject != null) {
                // getString throws when the key is absent, and that exception propagates to the
                // caller in onResponse.
                String codeVerificationResult = responseObject.getString("codeVerificationResult");

                switch (codeVerificationResult) {
                    case "verified":
                        try {
                            // Each flag is read in its own try, so a missing one leaves the other
                            // set and keeps its own earlier value.
                            addEjabberdUser = responseObject.getString("addEjabberdUser");
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                        try {
                            addFixedUserDetails = responseObject.getString("addFixedUserDetails");
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                        break;
                    // Exact, case-sensitive match. The field is cleared so the user can type a new
                    // code, and the screen stays open.
                    case "Wrong code":
                        new ToastUtil().showToast(CodeVerificationActivity.this, this.getResources().getString(R.string.code_verification_wrong_code));
                        etVerificationCode.setText("");
                        break;
                    // Any other result shows the same wrong-code toast but also closes the screen.
                    default:
                        new ToastUtil().showToast(CodeVerificationActivity.this, this.getResources().getString(R.string.code_verification_wrong_code));
                        finish();
                        break;
                }

                // Runs after the switch for every outcome, so flags stored from an earlier
                // "verified" reply are still seen here after a later reply of another kind.
                if (addFixedUserDetails != null && addEjabberdUser != null){
                    //this request needs only once
                    if (addFixedUserDetails.equalsIgnoreCase("added") && addEjabberdUser.equalsIgnoreCase("added")) {
                        //1. Disabling IncomingCallReceiver
                        ComponentName receiver = new ComponentName(this, IncomingCallReceiver.class);
                        PackageManager pm = this.getPackageManager();
                        // Disables IncomingCallReceiver through the package manager so it stops
                        // receiving calls; DONT_KILL_APP keeps the running process alive while the
                        // change is applied.
                        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                        //2. Saving xmpp user details
                        SecurePreferences sharedPreferences = new SecurePreferences(this, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
                        // The jid is the phone number followed by the fixed chat domain;
                        // dbAndVcardRegisterUser builds the same value for the User row.
                        sharedPreferences.put("jid", phoneNumber + "@chat-host.example");
                        sharedPreferences.put("password", password);

                        //Database and Vcard processes
                        dbAndVcardRegisterUser();

                        //3. Starting main
                        Intent intent = new Intent(CodeVerificationActivity.this, MainActivity.class);
                        // finish after starting MainActivity so that this screen is not left on
                        // the back stack.
                        startActivity(intent);
                        finish();
                        //end of if (addFixedUserDetails.equalsIgnoreCase("added") && addEjabberdUser.equalsIgnoreCase("added"))
                    }
                    //end of if (addFixedUserDetails != null && addEjabberdUser != null)
                }
                //end of if (responseObject != null)
            }
            //end of if (jsonResponse.length() > 0)
        }
    }


    /**
     * loads the user vcard over the xmpp server connection and, if one is found,
     * saves it again with the stored jid
     */
    private void sqliteCheckAndSaveAlreadyJalrarelUsers(){
        MyVCardManager myVCardManager = MyVCardManager.getInstanceFor(XMPPServerConnection.getInstance().getConnection());
        // Registers the vcard-temp parser for vCard elements so replies to loadVCard are turned
        // into VCard objects.
        ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
        VCard vCard = null;

        try {
            vCard = myVCardManager.loadVCard();
                if (vCard != null){
                    SecurePreferences sharedPreferences = new SecurePreferences(CodeVerificationActivity.this, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
                    //before saving vCard, set jid field with proper xmpp jid, entered before
                    vCard.setJabberId(sharedPreferences.getString("jid"));
                    myVCardManager.saveVCard(vCard);
                    // The flag is set only after saveVCard returns. Any of the caught exceptions
                    // below leaves it unset.
                    sharedPreferences.put("vcard_saved", "true");
                }
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }


    /**
     * method registers or/and saves/updates user`s auth and personal info
     */
    private void dbAndVcardRegisterUser(){

        // Notifies the listener kept in a static field of RegisterActivity before anything is
        // written.
        RegisterActivity.listener.onVerificationSucceeded();

        // createObject must run between beginTransaction and commitTransaction on the same
        // instance.
        Realm realm = Realm.getInstance(this, "Messages.realm");
        realm.beginTransaction();
        // Creates a new User row on every call, so running this twice leaves two rows for the same
        // jid.
        User user = realm.createObject(User.class);
        user.setJid(phoneNumber + "@chat-host.example");
        user.setEmail(email);
        user.setRegStatus("registered");
        user.setProfilePic("");
        user.setDob("");
        user.setCountry(country);
        user.setNameSurname("");
        // The database is not encrypted, so the password is kept there as the secure preferences keep it.
        user.setPassword(new SecurePreferences(this, "jalrarel_prefs", "PREFS_SECRET_KEY", true).encrypt(password));
        user.setShortName("");

        //commit
        realm.commitTransaction();
        // Closed right after the commit; the user object must not be touched after this point.
        realm.close();

        // Both callbacks are empty, so nothing here waits for or reacts to the login result.
        ConnectAndLoginTask loginTask = new ConnectAndLoginTask(this, new BaseAsyncTaskListener() {
            @Override
            public void onTaskCompleted(AbstractXMPPConnection connection) {

            }

            @Override
            public void onResponse(HttpResponse response) {

            }
        }, false);

        loginTask.execute(phoneNumber);
    }



	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_code_verification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /*
     * EventBus dispatchers
     */
    @Override
    public void onStart() {
        super.onStart();

        // onStart runs again after each restart, and EventBus throws if the same subscriber
        // registers twice, hence the isRegistered check.
        if (eventBus != null && !eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    public void onRestart() {
        isInFront = true;
        super.onRestart();
    }

    @Override
    public void onStop() {
        isInFront = false;
        super.onStop();
    }

    @Override
    public void onPause() {
        isInFront = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onStart; after this no further events reach the
        // activity.
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //back navigation is disabled on this screen
    }

    @Override
    public void onResume(){
        isInFront = true;
        super.onResume();

        // Only a null or cancelled task allows a resend. On the first resume after onCreate has
        // already sent a request, task is set and nothing happens. A finished task also blocks a
        // resend here.
        if (!isFinishing() && (task == null || task.isCancelled()) && code != null && code.length() > 0){
            completeUserRegistration(true);
        }
    }



    /**
     * EventBus calls this for each posted IncomingVerificationEvent; the onEvent name makes it run
     * on the posting thread.
     */
    public void onEvent(IncomingVerificationEvent event) {
        // Two type strings are handled, and both checks run for every event; any other type is
        // ignored.
        if (event.getType().equals("incoming call number")){

            phoneNumberFromReceiver = event.getPhoneNumberOrSMS();
				
            //if incoming verification number is not empty
            if (phoneNumberFromReceiver != null && phoneNumberFromReceiver.length() > 0){
                //parse incoming phone number
                if (leadingNumbersOfMissedCall != null && leadingNumbersOfMissedCall.length() > 0){
                    //if incoming number contains leading like 11235 or 00235 etc.
                    if (phoneNumberFromReceiver.contains(leadingNumbersOfMissedCall)){
                        //1. cut the leading 11235 or 00235 depends on leadingNumbersOfMissedCall
                        //2. get 5 digit verification code, if that many digits follow the leading ones
                        phoneNumberSanitized = phoneNumberFromReceiver.replaceAll("[^0-9]", "");
                        leadingNumbersOfMissedCall = leadingNumbersOfMissedCall.replaceAll("[^0-9]", "");
                        // Same parsing as in onCreate: non-digits are stripped, every occurrence
                        // of the leading digits is removed, and the first five remaining digits
                        // become the code.
                        String codeDigits = phoneNumberSanitized.replace(leadingNumbersOfMissedCall,"");
                        if (codeDigits.length() >= 5){
                            code = codeDigits.substring(0, 5);
                            etVerificationCode.setText(code);
                            //as verification code found in incoming call, we don't need anymore to click on 'Verify' button.
                            if (!isFinishing() && isInFront && (task == null || task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED)){
                                completeUserRegistration(true);
                            }
                        }
                    }
                }
            }

        }
        if (event.getType().equals("incoming verification code")){
            // The SMS event carries the code itself, so it is used as given, with no length or
            // digit checks.
            code = event.getPhoneNumberOrSMS();
            etVerificationCode.setText(code);
            if (!isFinishing() && isInFront && (task == null || task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED)){
                completeUserRegistration(true);
            }
        }
    }
}
