/*
 * Runs phone-number sign-up. On creation it works out the user's country, waiting briefly on a
 * background lookup and falling back to the device locale, then fills the country-name and
 * dialing-code spinners and keeps them in step by position. The register button hashes the
 * password, turns the number into international digits and checks it with libphonenumber. After a
 * confirmation dialog it posts a verification request through BaseAsyncTask, and the server's JSON
 * answer either opens CodeVerificationActivity with the collected values or shows an error. Public
 * static fields hold this activity as a context, a listener that finishes it, and an incoming
 * phone number that is passed along when set.
 */
package com.jalrarel.jalrarel.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrarel.jalrarel.AsyncTasks.BaseAsyncTask;
import com.jalrarel.jalrarel.AsyncTasks.CountryDetailsAsyncTask;
import com.jalrarel.jalrarel.data.Countries;
import com.jalrarel.jalrarel.interfaces.BaseAsyncTaskListener;
import com.jalrarel.jalrarel.interfaces.CodeVerificationListener;
import com.jalrarel.jalrarel.interfaces.FinishActivityListener;
import com.jalrarel.jalrarel.model.CountryDetails;
import com.jalrarel.jalrarel.receivers.IncomingCallReceiver;
import com.jalrarel.jalrarel.util.ConnectionChecker;
import com.jalrarel.jalrarel.util.RestClient;
import com.jalrarel.jalrarel.util.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ActionBarActivity implements FinishActivityListener {

    /**
     * Last position handled by each spinner listener, both starting at 0. A selection callback
     * that repeats the stored position is ignored, which also stops the two listeners from
     * reacting again to the same index.
     */
    int sCountryICCLastPos =0;
    int sCountryNameLastPos =0;

    private TextView tvRegisterWelcomeText;

    private EditText etPassword;
    private EditText etEmail;
    private EditText etNumber;
    private EditText etNameSurname;
    private EditText etShortName;
    private EditText etDOB;

    private Spinner sCountryICC;
    private Spinner sCountryName;

    private Button bRegister;

    /**
     * Set to this activity in onCreate so other classes can reach it through the static field.
     */
    public static Context regContext;

    private ActionBar actionBar;

    /**
     * Dialing codes with a leading "+", built from Countries in setSpinnerValues. Both spinners
     * are driven by the same index, so this list is expected to follow the same country order as
     * the name spinner.
     */
    private List<String> countryICCList;

    /**
     * Text such as "+44". The register click drops the first character to get the bare digits
     * "44", so the value must keep its "+" prefix.
     */
    private String selectedCountryICC;
    private String selectedCountryName;

    public static IncomingCallReceiver receiver;

    /**
     * Forwarded to CodeVerificationActivity only when it is non-null and non-empty.
     */
    public static String incomingPhoneNumber;

    private String response;

    private Context context;

    /**
     * Assigned in onCreate; it finishes this activity once verification reports success.
     */
    public static CodeVerificationListener listener;

    // Getting all supported countries information
    private String[] countryNames;
    /**
     * Parallel resource arrays: index i describes the same country in each of them, and
     * initializeStartData matches on the ISO code to read the others.
     */
    private String[] countryISO2s;
    private int[] countryICCs;
    private int[] countryMCCs;
    private String[] countryDefaultLangs;

    /**
     * Details of the detected country. If no ISO code matches, countryName stays null and
     * countryICC stays 0.
     */
    private String countryDefaultLang;
    private String countryName;
    private int countryMCC;
    private int countryICC;
    private String countryISO;

    private EventBus eventBus = EventBus.getDefault();

    /**
     * Taken from the "code" field of the server reply and forwarded only when it is non-empty.
     */
    private String leadingNumbersOfMissedCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_activity_register);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3c93c9")));

        // Registration fields
        etPassword = (EditText) findViewById(R.id.etPassword);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etNumber = (EditText) findViewById(R.id.etNumber);
        etNameSurname = (EditText) findViewById(R.id.etNameSurname);
        etShortName = (EditText) findViewById(R.id.etShortName);
        etDOB = (EditText) findViewById(R.id.etDOB);

        // Registration buttons
        bRegister = (Button) findViewById(R.id.bRegister);

        // Country ICC
        sCountryICC = (Spinner) findViewById(R.id.sCountryICC);

        // Country name
        sCountryName = (Spinner) findViewById(R.id.sCountryNames);

        // TextView - welcome text
        this.tvRegisterWelcomeText = (TextView) findViewById(R.id.tv_register_welcome_text);

        // SET CONTEXT
        regContext = this;

        listener = new CodeVerificationListener() {
            @Override
            public void onVerificationSucceeded() {
                finish();
            }
        };

        // Setting a click listener for date picker
        etDOB.setOnClickListener(etDOBListener);


        // Must run after the view lookups above, because it positions both spinners and attaches
        // their listeners.
        initializeStartData();

        // Listen to register button clicks
        bRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validate Password string and hash it with a random salt
                if(etPassword.getText() != null && etPassword.getText().length() >= 1){
                    // The password is run through PBKDF2-HMAC-SHA1 with a fresh 16-byte random
                    // salt, 10000 iterations and a 128-bit key. That gives 16 bytes, which become
                    // 32 hex characters. If any step throws, password keeps the raw text read from
                    // the field.
                    try {
                        password = etPassword.getText().toString();
                        byte[] salt = new byte[16];
                        new SecureRandom().nextBytes(salt);
                        password = new String(Hex.encodeHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 128)).getEncoded()));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.empty_fields_warning), Toast.LENGTH_LONG).show();
                    return;
                }

                // Validate number string and send verification code;
                if(etNumber.getText() != null && etNumber.getText().toString().length() >= 1){
                    // email is reset to empty because registration here goes by phone number only.
                    email = "";
                    phoneNumber = etNumber.getText().toString().trim();

                    // remove zeros from start
                    if(phoneNumber.startsWith("0")){
                        // Strips leading zeros but always keeps at least one digit, since the
                        // lookahead needs digits up to the end. For example, "07911123456" becomes
                        // "7911123456" and "000" becomes "0". If anything other than a digit
                        // follows the zeros, such as an inner space, nothing is removed.
                        phoneNumber = phoneNumber.replaceAll("^0+(?=\\d+$)", "");
                    }

                    // add country extension
                    phoneNumber = selectedCountryICC.substring(1).trim() + phoneNumber;

                    // Check number validity
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber number;

                    try {
                        // The plus sign is added back and the region is left empty, so the country
                        // is read from the leading digits rather than from a default region.
                        number = phoneUtil.parse("+"+phoneNumber, "");
                        if (!phoneUtil.isValidNumber(number)) {
                            // Give a warning message
                            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.not_a_valid_number), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.not_a_valid_number), Toast.LENGTH_LONG).show();
                        return;
                    }

                }
                else{
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.empty_fields_warning), Toast.LENGTH_LONG).show();
                    return;
                }

                nameSurname = etNameSurname.getText().toString().trim();
                shortName = etShortName.getText().toString().trim();
                dob = etDOB.getText().toString().trim();


                // Check if internet is enabled
                if(ConnectionChecker.getConnectivityStatus(RegisterActivity.this) == ConnectionChecker.TYPE_MOBILE || ConnectionChecker.getConnectivityStatus(RegisterActivity.this) == ConnectionChecker.TYPE_WIFI)
                {

                    // CHECK IF FIELDS ARE EMPTY
                    if(etNumber.getText().toString().equals("") || etPassword.getText().toString().equals(""))
                    {
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.empty_fields_warning), Toast.LENGTH_LONG).show();
                    }
                    // CHECK IF FIELDS ARE OK
                    else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegisterActivity.this);
                        alertDialog.setTitle("Confirm");
                        alertDialog.setMessage(getResources().getString(R.string.sms_code_guideLine));
                        // This second setTitle replaces the "Confirm" title set just above, so the
                        // dialog shows the missed-call guideline title.
                        alertDialog.setTitle(getResources().getString(R.string.missed_call_guidelines_title));
                        alertDialog.setPositiveButton("Continue",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // The flag decides which channel string, "missedCall" or
                                        // "sms", is sent as verificationMethod.
                                        if(isUseMissedCallVerification){
                                            requestVerificationCode("missedCall");
                                        }
                                        else{
                                            requestVerificationCode("sms");
                                        }
                                    }
                                });
                        alertDialog.show();
                    }
                }
                else{
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.no_internet_warning), Toast.LENGTH_LONG).show();
                }
            }
        });


        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Removes every whitespace character, including inner ones, so "79 111 234" becomes
     * "79111234".
     */
    private String removeBlankSpaces(String string){

        return string.replaceAll("\\s", "");
    }

    private String formattedNumber = "";
    private void formatPhoneNumber(){

        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter("ZA");
        String inputed_num = etNumber.getText().toString();
        int value = inputed_num.length();
        for (int i = 0; i < value; i++) {
            formattedNumber = formatter.inputDigit(inputed_num.charAt(i));
            etNumber.setText("");
            etNumber.setText(formattedNumber);
        }
    }

    private boolean isUserInput = false;
    /**
     * Works in alternating calls. When isUserInput is false, the call only sets it to true. The
     * next call feeds every character into an AsYouTypeFormatter for countryISO, clears the
     * formatter, writes the formatted text back and resets the flag. Each call first moves focus
     * and the cursor to the end of the field.
     */
    private void formatPhoneNumberForCountry() {
        etNumber.requestFocus();
        etNumber.setSelection(etNumber.getText().toString().length(), etNumber.getText().toString().length()); // keep cursor position
        if (!isUserInput) {
            isUserInput = true;
        } else {
            isUserInput = true;
            PhoneNumberUtil formatter = PhoneNumberUtil.getInstance();
            AsYouTypeFormatter mFormatter = formatter.getAsYouTypeFormatter(countryISO);
            String inputed_num = etNumber.getText().toString();
            int value = inputed_num.length();
            for (int i = 0; i < value; i++) {
                formattedNumber = mFormatter.inputDigit(inputed_num.charAt(i));
            }
            mFormatter.clear();
            isUserInput = false;

            etNumber.setText(formattedNumber);
            isUserInput = false;
        }
    }

    /**
     * Also passed to CodeVerificationActivity as an extra, so both screens agree on the channel.
     */
    private boolean isUseMissedCallVerification = false; // indicates if verification by missed call has to be used

    /**
     * Each request parameter travels as its own one-entry map in the execute varargs. The IMEI
     * comes from TelephonyManager.getDeviceId, which needs the phone-state permission. The reply
     * is handled on the listener's onResponse.
     */
    private void requestVerificationCode(String method){ // method param indicates what code method has to be used for receiving code to check user number validity

        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", "https://service3.backend.example/user");
        Map<String, String> methodMap = new HashMap<>();
        methodMap.put("method","post");

        Map<String, String> imeiMap = new HashMap<>();
        imeiMap.put("imei", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());

        Map<String, String> phoneNumberMap = new HashMap<>();
        phoneNumberMap.put("phoneNumber", phoneNumber);

        Log.e("PHONE NUMBER", phoneNumber);

        Map<String, String> typeMap = new HashMap<>();
        typeMap.put("type", "getVerificationCodeOrMissedCall");

        Map<String, String> verificationMethodMap = new HashMap<>();
        verificationMethodMap.put("verificationMethod", method);

        BaseAsyncTask baseAsyncTask = new BaseAsyncTask(RegisterActivity.this, new BaseAsyncTaskListener() {
            @Override
            public void onTaskCompleted(AbstractXMPPConnection connection) {
                // do nothing
            }

            @Override
            public void onResponse(HttpResponse jsonResponse) {
                // Only a non-null reply with status 200 or 201 is read. Any other reply is dropped
                // without feedback to the user.
                if(jsonResponse != null && (jsonResponse.getStatusLine().getStatusCode() == 200 || jsonResponse.getStatusLine().getStatusCode() == 201))
                {
                    response = new RestClient().getStringFromResponse(jsonResponse);

                    processCodeVerificationResponse(response);
                }
            }
        });

        baseAsyncTask.execute(urlMap, methodMap, imeiMap, typeMap, phoneNumberMap, verificationMethodMap);
    }


    /**
     * Turns the server reply into UI feedback. Text that is not valid JSON stops processing at
     * once. Both fields are read in one try block. If "codeSendResult" is missing, the method
     * returns. If only "code" is missing, the result is still handled and
     * leadingNumbersOfMissedCall keeps its earlier value.
     */
    private void processCodeVerificationResponse(String response){
        String smsRequestResult = null;

        JSONObject jObject = null;
        try {
            jObject = new JSONObject(response);

            Log.e("RESPONSE", response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            smsRequestResult = jObject.getString("codeSendResult");
            leadingNumbersOfMissedCall = jObject.getString("code");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(smsRequestResult == null){
            return;
        }

        // The three success results open the verification screen. Rejections clear the number
        // field so the user re-enters it. CANNOT_SAVE_CODE and any value not listed do nothing
        // visible.
        switch(smsRequestResult){

            case "SMS_SENT":
                new ToastUtil().showToast(RegisterActivity.this, getResources().getString(R.string.sms_verification_code_sent));
                startCodeVerificationActivity();
                break;

            case "ALREADY_SENT":
                new ToastUtil().showToast(RegisterActivity.this, getResources().getString(R.string.sms_verification_code_resent));
                startCodeVerificationActivity();
                break;

            case "INVALID_NUMBER":
                etNumber.setText("");
                new ToastUtil().showToast(RegisterActivity.this, getResources().getString(R.string.code_verification_invalid_number));
                break;

            case "CANNOT_SEND":
                new ToastUtil().showToast(RegisterActivity.this, getResources().getString(R.string.code_verification_unable_to_send_code));
                etNumber.setText("");
                break;
            case "CANNOT_SAVE_CODE":

                break;
            case "UNKNOWN_ERROR":
                new ToastUtil().showToast(RegisterActivity.this, getResources().getString(R.string.code_verification_unable_to_send_code));
                etNumber.setText("");
                break;

            case "ALREADY_IN_USE":
                new ToastUtil().showToast(RegisterActivity.this, getResources().getString(R.string.code_verification_number_already_in_use));
                etNumber.setText("");
                break;

            case "MISSED_CALL_SENT":
                new ToastUtil().showToast(RegisterActivity.this, getResources().getString(R.string.sms_verification_code_sent));
                startCodeVerificationActivity();
                break;
        }
    }


    /**
     * Hands everything the next screen needs over as intent extras. password is the hex digest
     * when hashing succeeded, and phoneNumber carries its country code without the plus sign. The
     * optional extras are added only when non-empty, so the receiving activity finds no key at all
     * otherwise.
     */
    private void startCodeVerificationActivity(){

        CodeVerificationActivity.FinishActivityListener listener = new CodeVerificationActivity.FinishActivityListener() {
            @Override
            public void onFinishActivityNeeded(Context context) {
            }
        };

        Intent codeVerificationIntent = new Intent(RegisterActivity.this, CodeVerificationActivity.class);
        codeVerificationIntent.putExtra("isUseMissedCallVerification", isUseMissedCallVerification);
        codeVerificationIntent.putExtra("phoneNumber", phoneNumber);
        codeVerificationIntent.putExtra("password", password);
        codeVerificationIntent.putExtra("email", email);
        codeVerificationIntent.putExtra("country", selectedCountryName);

        if(incomingPhoneNumber != null && incomingPhoneNumber.length() > 0){

            codeVerificationIntent.putExtra("incomingPhoneNumber", incomingPhoneNumber);
        }

        if(leadingNumbersOfMissedCall != null && leadingNumbersOfMissedCall.length() > 0){

            codeVerificationIntent.putExtra("leadingNumbersOfMissedCall", leadingNumbersOfMissedCall);
        }

        startActivity(codeVerificationIntent);
    }

    private void registerUser(){

        BaseAsyncTask baseAsyncTask = new BaseAsyncTask(RegisterActivity.this, new BaseAsyncTaskListener() {
            @Override
            public void onTaskCompleted(AbstractXMPPConnection connection) {
                // do nothing
            }

            @Override
            public void onResponse(HttpResponse jsonResponse) {
            }
        });

        TextView tvICC = (TextView) sCountryICC.getSelectedView();
        selectedCountryICC = tvICC.getText().toString();

        TextView tvName = (TextView) sCountryName.getSelectedView();
        selectedCountryName = tvName.getText().toString();

        TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tMgr.getDeviceId();

        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", "http://service3.backend.example/user");
        Map<String, String> methodMap = new HashMap<>();
        methodMap.put("method","post");
        Map<String, String> map2 = new HashMap<>();
    }

    /**
     * Returns the TelephonyManager device ID, which is null on devices without one.
     */
    String getIMEI(){

        TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tMgr.getDeviceId();

        return imei;
    }

    // Get date
    String getDate(){

        // Today's date in the default time zone, formatted as yyyy-MM-dd with the default locale.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    private void processResponse(HttpResponse jsonResponse){

        if(jsonResponse.getStatusLine().getStatusCode() == 201)
        {

        }
    }

    private void initializeStartData(){

        // GET COUNTRY ISO
        CountryDetails countryDetails = null;

        // Any of the three exceptions is only logged, and a null result is ignored. Both paths
        // leave countryISO unset, so the locale fallback below takes over.
        try {
            // Waits briefly on the main thread; without an answer by then the locale's country is used.
            countryDetails = new CountryDetailsAsyncTask(this).execute().get(2, TimeUnit.SECONDS);

            if(countryDetails != null){

                countryISO = countryDetails.getCountryCode();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        // Locale.getDefault().getCountry() can itself be "". No resource entry then matches, so
        // countryName stays null and selectedCountryICC becomes "+0".
        if(countryISO == null || countryISO.equals("")){

            // GET COUNTRY ISO FROM DEVICE LOCATION SETTINGS
            countryISO = java.util.Locale.getDefault().getCountry();
        }

        // GET COUNTRY DETAILS DATA FROM RESOURCES
        countryNames = getResources().getStringArray(R.array.countryNames);
        // All five arrays must have the same length and order. The loop is bounded by
        // countryISO2s.length and uses the same index in the other arrays.
        countryISO2s = getResources().getStringArray(R.array.ISO2CN);
        countryICCs = getResources().getIntArray(R.array.ICC);
        countryMCCs = getResources().getIntArray(R.array.MCC);
        countryDefaultLangs = getResources().getStringArray(R.array.defaultLanguage);

        // get all details for entered country
        for(int i=0; i<countryISO2s.length; i++){

            // The match is exact and case-sensitive, and the first matching entry wins.
            if(countryISO.equals(countryISO2s[i])){

                countryName = countryNames[i];
                countryMCC = countryMCCs[i];
                countryICC = countryICCs[i];
                countryDefaultLang = countryDefaultLangs[i];

                break;
            }
        }

        // For example, a countryICC of 44 gives "+44", the same form the ICC spinner items use.
        selectedCountryICC = "+"+String.valueOf(countryICC);
        selectedCountryName = countryName;


        listenToUserChanges();
    }

    /**
     * The spinners are filled and positioned before the item-selected listeners are attached.
     */
    private void listenToUserChanges(){

        // Set values to Spinners
        setSpinnerValues();

        // listen to Country name spinner clicks
        sCountryName.setOnItemSelectedListener(new CountryNameSpinnerListener());

        // listen to Country ICC spinner clicks
        sCountryICC.setOnItemSelectedListener(new CountryICCSpinnerListener());
    }

    /**
     * Called back through FinishActivityListener to close this screen.
     */
    @Override
    public void onFinishActivityNeeded(Context context) {

        finish();
    }

    /**
     * Written by MyLocationListener with at most one reverse-geocoded result.
     */
    private List<Address> addresses;

    /**
     * Reverse-geocodes each location fix to at most one Address using the default locale.
     * Geocoder.getFromLocation blocks while it runs, and an IOException leaves the previous
     * addresses value in place.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            loc.getLatitude();
            loc.getLongitude();

            Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());

            try {
                addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String s = "My current location is: " +
                    (addresses != null && !addresses.isEmpty() ? ("City : " + addresses.get(0).getSubLocality() +"\n"+
                            " Country : " + addresses.get(0).getCountryName()) : "Unknown Location");
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Positions the name spinner on the detected country and then builds the ICC adapter.
     * ArrayAdapter.getPosition returns -1 when countryName is null or not among the items. The
     * layout must already have attached an ArrayAdapter to sCountryName, because it is cast and
     * used directly.
     */
    private void setSpinnerValues(){

        // Set Country and name picker to default values;
        // Country names
        ArrayAdapter ad = (ArrayAdapter) sCountryName.getAdapter();

        int posCountryName = ad.getPosition(countryName);
        sCountryName.setSelection(posCountryName);

        // Country ICCs
        countryICCList = new ArrayList<String>();

        Countries cc = new Countries();
        String[] iccArray = cc.getCountriesICC();

        for (String data : iccArray){

            countryICCList.add("+"+data);
        }

        // The prompt shows the detected dialing code as the drop-down title.
        sCountryICC.setPrompt("+"+String.valueOf(countryICC));


        ArrayAdapter<String> DataAdapter = new ArrayAdapter<String>
                (this,android.R.layout.simple_spinner_item,countryICCList);

        DataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The same posCountryName index is used next, which relies on the ICC list following the
        // name list's order.
        sCountryICC.setAdapter(DataAdapter);

        // Match the ICC spinner to the selected country.
        sCountryICC.setSelection(posCountryName);
    }

    /**
     * Keeps the two spinners paired: picking a name at position 5 also moves the ICC spinner to
     * position 5. Both selected values are then read from that index. The ICC spinner's own
     * listener later sees position 5 and records it.
     */
    public class CountryNameSpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            if(sCountryNameLastPos != pos){

                sCountryNameLastPos = pos;

                sCountryICC.setSelection(pos);
                selectedCountryName = sCountryName.getItemAtPosition(pos).toString();
                selectedCountryICC = sCountryICC.getItemAtPosition(pos).toString();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
    /**
     * Changes only the dialing code, so the selected name can differ from the code afterwards.
     * Re-selecting the same position on its own spinner only repeats the current choice.
     */
    public class CountryICCSpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            if(sCountryICCLastPos != pos){

                sCountryICCLastPos = pos;

                sCountryICC.setSelection(pos);
                selectedCountryICC = sCountryICC.getItemAtPosition(pos).toString();
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    void completePopulatingData(){
    }

    /**
     * Seed values for the date picker, refreshed to today on each tap.
     */
    private int mYear, mMonth, mDay;
    private String dateOfBirth;

    /**
     * Opens a DatePickerDialog that starts at today and writes the chosen date into etDOB as
     * zero-padded yyyy-MM-dd. For example, month index 2 and day 7 become "03" and "07". The same
     * text is also kept in dateOfBirth.
     */
    View.OnClickListener etDOBListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Calendar mcurrentDate = Calendar.getInstance();
                mYear = mcurrentDate.get(Calendar.YEAR);
                mMonth = mcurrentDate.get(Calendar.MONTH);
                mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog mDatePicker=new DatePickerDialog(RegisterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // DatePicker months are zero-based
                        String monthString = String.valueOf(selectedmonth + 1);

                        if(monthString.length() < 2){
                            monthString = "0"+monthString;
                        }

                        String dayString = String.valueOf(selectedday);

                        if(dayString.length() < 2){
                            dayString = "0"+dayString;
                        }

                        dateOfBirth = String.valueOf(selectedyear)+"-"+monthString+"-"+dayString;

                        etDOB.setText(dateOfBirth);
                    }
                },mYear, mMonth, mDay);
            mDatePicker.setTitle(getResources().getString(R.string.dobPickerPrompt));
            mDatePicker.show();
        }
    };

    /**
     * Can be "" when neither the lookup nor the locale supplies a country.
     */
    public String getCountryISO(){

        return  countryISO;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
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
            // The settings item is consumed here without further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Filled when the register button is clicked. password holds the hex digest once hashing
     * succeeds, and phoneNumber holds the country code and number digits without a plus sign. Both
     * are then sent to CodeVerificationActivity.
     */
    private String imei = null;
    private String password;
    private String phoneNumber = null;
    private String email = "";
    private String nameSurname = "";
    private String shortName = "";
    private String dob = "";
    private String profilePic = "";


}
