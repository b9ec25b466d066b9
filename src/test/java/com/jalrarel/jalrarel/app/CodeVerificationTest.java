package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.receivers.IncomingCallReceiver;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.testsupport.AppUser;
import com.jalrarel.jalrarel.testsupport.Servers;

import io.realm.Realm;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Code verification after the register screen, against the backend stand-in and ejabberd,
 * and the next start of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rZA")
public class CodeVerificationTest {

    /**
     * Only the hand-built intent of the wrong-code test carries this as its password. That test
     * never passes through the register screen, so no salted hash is made for it.
     */
    private static final String PASSWORD_MD5 = "5eb65d433a752f20d1da4eb86c784c8a"; // of "secret"

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // See RegistrationTest: the progress dialogs' spinner is loaded once through the sandbox.
        app.getDrawable(app.getResources().getIdentifier("android:drawable/progress_medium_material", null, null));
        // Robolectric's getDeviceId needs READ_PHONE_STATE, so it is granted before the id is set.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // Each test gets its own device id, built from a fresh number. RegistrationTest shows this
        // id reaching the backend as the IMEI.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("3589" + Servers.newNumber());
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones too, so a user stored by one test does not send the
        // next test's Welcome screen straight to Main.
        AppUser.logout();
    }

    @Test
    public void emptyCodeWarnsAndWrongCodeToastsAndClearsTheField() throws Exception {
        // A missed call whose number is too short to hold a code after the leading digits gives none.
        Intent intent = new Intent(app, CodeVerificationActivity.class).putExtra("phoneNumber", Servers.newNumber())
                .putExtra("password", PASSWORD_MD5).putExtra("email", "").putExtra("country", "South Africa")
                .putExtra("leadingNumbersOfMissedCall", "99900").putExtra("incomingPhoneNumber", "+9990012");
        CodeVerificationActivity verify = Robolectric.buildActivity(CodeVerificationActivity.class, intent).setup().get();
        assertEquals("", ((EditText) verify.findViewById(R.id.etVerificationCode)).getText().toString());

        // With the field still empty, the click only gives the warning toast.
        verify.findViewById(R.id.bVerify).performClick();
        assertEquals(app.getString(R.string.empty_code_warning), ShadowToast.getTextOfLatestToast());

        final EditText code = (EditText) verify.findViewById(R.id.etVerificationCode);
        code.setText("12345");
        verify.findViewById(R.id.bVerify).performClick();
        // The answer arrives off the main thread, so the cleared field is polled for up to 60 s.
        // The toast is checked only once the field is empty.
        Servers.waitUntil("the wrong-code answer", 60000, () -> code.getText().length() == 0);
        assertEquals(app.getString(R.string.code_verification_wrong_code), ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the user on this screen: nothing finishes and no screen is started.
        assertFalse(verify.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void smsCodeRegistersLogsInOpensMainAndNextStartGoesStraightToMain() throws Exception {
        String number = Servers.newNumber();
        String jid = Servers.jid(number);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The intent comes from the register screen, so its password extra is the app's own salted
        // hash and not PASSWORD_MD5.
        Intent intent = requestCode(register, number);
        String password = intent.getStringExtra("password");
        CodeVerificationActivity verify = Robolectric.buildActivity(CodeVerificationActivity.class, intent).setup().get();

        ((EditText) verify.findViewById(R.id.etVerificationCode)).setText(Servers.smsCode(number));
        verify.findViewById(R.id.bVerify).performClick();
        // nextScreen waits because verification and registration answer asynchronously.
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(verify.isFinishing());
        // The register screen finishes as well, so Back cannot return to it after registration.
        assertTrue(register.isFinishing());

        SecurePreferences prefs = AppUser.preferences();
        assertEquals(jid, prefs.getString("jid"));
        assertEquals(password, prefs.getString("password"));
        // The name must match the app's database file. Any other name opens a separate, empty
        // Realm, and findFirst would then return null.
        Realm realm = Realm.getInstance(app, "Messages.realm");
        User user = realm.where(User.class).findFirst();
        assertEquals(jid, user.getJid());
        // The database holds the password encrypted as the secure preferences do.
        assertNotEquals(password, user.getPassword());
        assertEquals(password, prefs.decrypt(user.getPassword()));
        assertEquals("South Africa", user.getCountry());
        realm.close();

        // Main can open before the XMPP login is done, so an authenticated connection is polled
        // for.
        waitForLogin();
        // Smack's getUser gives the full JID with its resource, hence the "/" after the bare JID.
        assertTrue(XMPPServerConnection.getInstance().getConnection().getUser().startsWith(jid + "/"));

        // A new WelcomeActivity acts as the next start of the app: with a stored user it forwards
        // to Main at once and finishes.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void missedCallNumberGivesTheCodeAndVerifiedRegistrationDisablesTheCallReceiver() throws Exception {
        String number = Servers.newNumber();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The screen offers no switch for the missed-call method: its flag is set directly.
        Field missedCall = RegisterActivity.class.getDeclaredField("isUseMissedCallVerification");
        missedCall.setAccessible(true);
        missedCall.setBoolean(register, true);
        Intent intent = requestCode(register, number);
        // With the missed-call method, the intent carries the leading digits the incoming number
        // will start with.
        assertEquals("99900", intent.getStringExtra("leadingNumbersOfMissedCall"));
        CodeVerificationActivity verify = Robolectric.buildActivity(CodeVerificationActivity.class, intent).setup().get();

        String code = Servers.smsCode(number);
        // The missed call is simulated with a ringing phone-state broadcast. The code is the rest
        // of the incoming number after "+99900".
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+99900" + code));
        // Broadcasts are delivered on the main looper; idling runs the receiver before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+99900" + code, RegisterActivity.incomingPhoneNumber);
        assertEquals(code, ((EditText) verify.findViewById(R.id.etVerificationCode)).getText().toString());

        // No Verify click is made: the code filled in from the call leads on to Main by itself.
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(Servers.jid(number), AppUser.preferences().getString("jid"));
        // The call receiver is left disabled once registration is verified.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, IncomingCallReceiver.class)));
        // The login started by the registration is waited for before the test ends.
        waitForLogin();
    }

    /** Number and password on the register screen, confirmed: the intent of the code screen it opens. */
    private Intent requestCode(RegisterActivity register, String number) throws Exception {
        ((EditText) register.findViewById(R.id.etNumber)).setText("0" + number.substring(2));
        ((EditText) register.findViewById(R.id.etPassword)).setText("secret");
        // The number is typed in national form, "0" in place of its first two digits. The en-rZA
        // locale preselects +27 for the rest.
        register.findViewById(R.id.bRegister).performClick();
        // Idling runs the click's posted work, so the confirmation dialog exists before its button
        // is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = nextScreen();
        assertEquals(CodeVerificationActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * getNextStartedActivity consumes the intent it returns. The one-element array hands that
     * intent out of the polling lambda, so it is not lost.
     */
    private Intent nextScreen() throws Exception {
        final Intent[] next = new Intent[1];
        Servers.waitUntil("the next screen", 60000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private void waitForLogin() throws Exception {
        // The null check comes first because there is no connection until the login starts.
        Servers.waitUntil("the XMPP login", 60000, () -> XMPPServerConnection.getInstance().getConnection() != null
                && XMPPServerConnection.getInstance().getConnection().isAuthenticated());
    }
}
