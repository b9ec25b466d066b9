package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalrarel.jalrarel.testsupport.Servers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start without a stored user and the register screen against the backend stand-in.
 * The device's locale is South Africa, the country of Servers.newNumber().
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rZA")
public class RegistrationTest {

    private Application app;
    private String imei;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppCompat's TintResources inflates framework drawables through the JVM's class loader, which
        // here holds the uninstrumented android-all: the progress dialogs' spinner is loaded once through
        // the application's resources, so its (cached) constructor is the sandbox's.
        app.getDrawable(app.getResources().getIdentifier("android:drawable/progress_medium_material", null, null));
        // A fresh number per test makes each run a new device to the backend. The first test finds
        // its request in the log by this IMEI.
        imei = "3589" + Servers.newNumber();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    @Test
    public void welcomeAsksRegistrationStatusWithImeiAndRegisterOpensRegisterScreen() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        final File log = new File(Servers.dir(), "backend.log");
        // Every backend request is written to backend.log. The trailing space keeps a longer IMEI
        // with the same start from matching.
        Servers.waitUntil("the status request", 60000, () -> new String(Files.readAllBytes(log.toPath()),
                StandardCharsets.UTF_8).contains("type=checkUserRegistrationStatus imei=" + imei + " "));
        // The progress dialog closes once the status answer is handled; only then is the Register
        // button's visibility settled.
        Servers.waitUntil("the status answer", 60000, () -> !ShadowDialog.getLatestDialog().isShowing());
        View register = welcome.findViewById(R.id.bRegister);
        assertEquals(View.VISIBLE, register.getVisibility());

        register.performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void countryPresetFromLocaleIccFollowsCountryAndDobPickerFillsDate() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Spinner names = (Spinner) activity.findViewById(R.id.sCountryNames);
        Spinner iccs = (Spinner) activity.findViewById(R.id.sCountryICC);
        // The en-rZA locale preselects South Africa and its calling code.
        assertEquals("South Africa", names.getSelectedItem());
        assertEquals("+27", iccs.getSelectedItem());

        // A calling code chosen on its own spinner prefixes the number: a Berlin number is valid with +49 only.
        iccs.setSelection(((ArrayAdapter) iccs.getAdapter()).getPosition("+49"));
        // Idling lets the spinner's selection listener run before the number is checked.
        shadowOf(Looper.getMainLooper()).idle();
        confirm(activity, "03012345678", "secret");
        // The confirmation dialog appearing shows the Berlin number passed validation under +49.
        assertEquals(app.getString(R.string.sms_code_guideLine), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Choosing a country moves the calling-code spinner along with it.
        names.setSelection(Arrays.asList(app.getResources().getStringArray(R.array.countryNames)).indexOf("Germany"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+49", iccs.getSelectedItem());

        EditText dob = (EditText) activity.findViewById(R.id.etDOB);
        dob.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at 0: MARCH is 2 and shows as "03".
        picker.updateDate(1990, Calendar.MARCH, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990-03-07", dob.getText().toString());
    }

    @Test
    public void emptyFieldsAndInvalidNumberAreRefusedBeforeAnyRequest() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        // Each case is refused on the screen itself: no dialog opens and nothing is sent.
        confirm(activity, "0821234567", "");
        assertEquals(app.getString(R.string.empty_fields_warning), ShadowToast.getTextOfLatestToast());
        confirm(activity, "", "secret");
        assertEquals(app.getString(R.string.empty_fields_warning), ShadowToast.getTextOfLatestToast());
        // Five digits are too few for a valid number, so the number check refuses it.
        confirm(activity, "12345", "secret");
        assertEquals(app.getString(R.string.not_a_valid_number), ShadowToast.getTextOfLatestToast());

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void goodNumberIsConfirmedAndSmsSentOpensCodeVerificationAskingAgainResends() throws Exception {
        String number = Servers.newNumber();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        // Typed in national form, the intent below still carries the full number as newNumber
        // gives it.
        confirm(activity, "0" + number.substring(2), "secret");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sms_code_guideLine), shadowOf(dialog).getMessage().toString());
        Intent verification = continueToNextScreen(dialog);
        assertEquals(app.getString(R.string.sms_verification_code_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(CodeVerificationActivity.class.getName(), verification.getComponent().getClassName());
        assertEquals(number, verification.getStringExtra("phoneNumber"));
        // A salted hash of "secret", of the form an unsalted MD5 has, which it is not.
        assertTrue(verification.getStringExtra("password").matches("[0-9a-f]{32}"));
        assertNotEquals("5eb65d433a752f20d1da4eb86c784c8a", verification.getStringExtra("password"));
        assertEquals("", verification.getStringExtra("email"));
        assertEquals("South Africa", verification.getStringExtra("country"));
        // The backend has issued a code for this number.
        assertNotNull(Servers.smsCode(number));

        // A second request for the same number gets the resent toast instead of the sent one.
        confirm(activity, "0" + number.substring(2), "secret");
        Intent again = continueToNextScreen(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.sms_verification_code_resent), ShadowToast.getTextOfLatestToast());
        assertEquals(number, again.getStringExtra("phoneNumber"));
    }

    @Test
    public void refusedRequestsShowTheirToastAndClearTheNumber() throws Exception {
        String number = Servers.newNumber();
        // The number is already an XMPP user, so the code request is answered as in use.
        Servers.registerXmppUser(number, "secret");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        final EditText etNumber = (EditText) activity.findViewById(R.id.etNumber);

        confirm(activity, "0" + number.substring(2), "secret");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cleared number shows the answer has been handled; the toast is checked after.
        Servers.waitUntil("the in-use answer", 60000, () -> etNumber.getText().length() == 0);
        assertEquals(app.getString(R.string.code_verification_number_already_in_use), ShadowToast.getTextOfLatestToast());

        // Answers the backend gives for requests the app never makes, through the app's answer handling.
        Method answer = RegisterActivity.class.getDeclaredMethod("processCodeVerificationResponse", String.class);
        answer.setAccessible(true);
        String[][] cases = {
                {"INVALID_NUMBER", app.getString(R.string.code_verification_invalid_number)},
                {"CANNOT_SEND", app.getString(R.string.code_verification_unable_to_send_code)},
                {"UNKNOWN_ERROR", app.getString(R.string.code_verification_unable_to_send_code)}};
        for (String[] c : cases) {
            // A number is typed before each answer, so clearing it is seen every time.
            etNumber.setText("0821234567");
            answer.invoke(activity, "{\"codeSendResult\":\"" + c[0] + "\"}");
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            assertEquals(c[0], "", etNumber.getText().toString());
        }
        // An answer that isn't JSON, or lacks the result, is passed over.
        answer.invoke(activity, "Service Unavailable");
        answer.invoke(activity, "{}");
        // Neither answer opens a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void confirm(RegisterActivity activity, String number, String password) {
        ((EditText) activity.findViewById(R.id.etNumber)).setText(number);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.bRegister).performClick();
        // Idling runs what the click posted, so the toast or dialog is there for the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent continueToNextScreen(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] next = new Intent[1];
        // The code request is answered asynchronously, so the started screen is polled for up to
        // 60 s. The intent is kept because getNextStartedActivity consumes it.
        Servers.waitUntil("the code request's answer", 60000,
                () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
