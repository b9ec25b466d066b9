package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.testsupport.AppUser;
import com.jalrarel.jalrarel.testsupport.Servers;

import github.ankushsachdeva.emojicon.EmojiconsPopup;

import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile: e-mail, status with the emoji popup and the picture, against ejabberd.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void disconnect() {
        // Logging out after every test keeps one test's connection and stored user out of the
        // next.
        AppUser.logout();
    }

    @Test
    public void emailAndStatusGoToTheVCardAndAreShownAgain() throws Exception {
        // Each test logs in with a fresh number, so it starts with an empty vCard and never sees
        // another test's.
        AppUser.loginThroughXMPPServerConnection(Servers.newNumber());
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(context.getString(R.string.you_have_not_set_up_your_email), text(activity, R.id.tv_your_email));

        activity.findViewById(R.id.tv_your_email).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_email_change_container).getVisibility());
        EditText etEmail = (EditText) activity.findViewById(R.id.et_email);
        // An address without the right form is refused with a toast and not sent.
        etEmail.setText("not-an-address");
        activity.findViewById(R.id.b_set).performClick();
        assertEquals(context.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        etEmail.setText("me@mail.example");
        activity.findViewById(R.id.b_set).performClick();
        // A valid address is shown in place of the hint, and the editor closes.
        assertEquals("me@mail.example", text(activity, R.id.tv_your_email));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_email_change_container).getVisibility());

        activity.findViewById(R.id.iv_edit_status_profile_act).performClick();
        // Confirming an empty status is refused with the empty_field toast.
        activity.findViewById(R.id.iv_next_profile_act).performClick();
        assertEquals(context.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.iv_edit_status_profile_act).performClick();
        EditText etStatus = (EditText) activity.findViewById(R.id.et_status_change_profile_act);
        // The escape is a surrogate pair, one character written as two Java chars.
        String happy = "Happy \uD83D\uDE01";
        etStatus.setText("Happy ");
        etStatus.setSelection(etStatus.length());
        // The popup only shows over a soft keyboard, which Robolectric never opens: its keys are
        // tapped directly.
        Field field = ProfileActivity.class.getDeclaredField("popup");
        field.setAccessible(true);
        ViewGroup keys = (ViewGroup) ((EmojiconsPopup) field.get(activity)).getContentView();
        // This relies on the popup's layout: child 1 is the emoji grid, and child 0 holds the
        // backspace key as its first child.
        GridView grid = (GridView) keys.getChildAt(1);
        View backspace = ((ViewGroup) keys.getChildAt(0)).getChildAt(0);
        // Items 1 and 0 are tapped, then backspace. Only item 1's character may remain, so
        // backspace must remove the last emoji whole.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        backspace.performClick();
        assertEquals(happy, etStatus.getText().toString());
        activity.findViewById(R.id.iv_next_profile_act).performClick();
        assertEquals(happy, text(activity, R.id.tv_status_profile_act));

        // The vCard is read back from the server. The status is held in the middle-name field and
        // the e-mail as the home address.
        VCard vCard = VCardManager.getInstanceFor(XMPPServerConnection.getInstance().getConnection()).loadVCard();
        assertEquals("me@mail.example", vCard.getEmailHome());
        assertEquals(happy, vCard.getMiddleName());
        // The status is also kept in the secure preferences and the e-mail in Realm. The new
        // screen below shows both again.
        assertEquals(happy, AppUser.preferences().getString("myStatus"));
        Realm realm = Realm.getInstance(context, "Messages.realm");
        assertEquals("me@mail.example", realm.where(User.class).findFirst().getEmail());
        realm.close();

        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("me@mail.example", text(again, R.id.tv_your_email));
        assertEquals(happy, text(again, R.id.tv_status_profile_act));
    }

    @Test
    public void emailThatTheServerDoesNotTakeIsNotShownOrStored() throws Exception {
        AppUser.loginThroughXMPPServerConnection(Servers.newNumber());
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // No vCard answer is waited for, so loading it fails.
        XMPPServerConnection.getInstance().getConnection().setPacketReplyTimeout(0);

        ((EditText) activity.findViewById(R.id.et_email)).setText("me@mail.example");
        activity.findViewById(R.id.b_set).performClick();
        // When the vCard cannot be loaded, the e-mail is neither shown nor written to Realm.
        assertEquals(context.getString(R.string.you_have_not_set_up_your_email), text(activity, R.id.tv_your_email));
        Realm realm = Realm.getInstance(context, "Messages.realm");
        assertNotEquals("me@mail.example", realm.where(User.class).findFirst().getEmail());
        realm.close();
    }

    @Test
    public void chosenPictureBecomesTheUsersPictureAndAvatar() throws Exception {
        AppUser.loginThroughXMPPServerConnection(Servers.newNumber());
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ImageView picture = (ImageView) activity.findViewById(R.id.iv_profile_pic_profile_activity);
        // The chosen image below is 40 wide, so the width alone tells it apart from the
        // placeholder.
        assertEquals(96, picture.getDrawable().getIntrinsicWidth()); // the placeholder

        activity.findViewById(R.id.tv_or_choose_one).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfilePictureSetup.class.getName(), next.getComponent().getClassName());
        ProfilePictureSetup setup = Robolectric.buildActivity(ProfilePictureSetup.class, next).setup().get();
        // The picker is started for a result, so the setup screen receives the chosen file through
        // onActivityResult.
        Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File png = new File(context.getCacheDir(), "chosen.png");
        // The 40x30 image is written with the JVM's ImageIO, outside Android's Bitmap.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Delivering the result is enough for the setup screen to store the picture and finish.
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(setup.isFinishing());

        Realm realm = Realm.getInstance(context, "Messages.realm");
        String stored = realm.where(User.class).findFirst().getProfilePic();
        realm.close();
        VCard vCard = VCardManager.getInstanceFor(XMPPServerConnection.getInstance().getConnection()).loadVCard();
        // The avatar on the server holds exactly the bytes of the file the app stored.
        assertArrayEquals(Files.readAllBytes(new File(stored).toPath()), vCard.getAvatar());

        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ImageView shown = (ImageView) again.findViewById(R.id.iv_profile_pic_profile_activity);
        assertEquals(40, shown.getDrawable().getIntrinsicWidth());
        shown.performClick();
        Intent full = shadowOf(again).getNextStartedActivity();
        assertEquals(ImageDisplayFullScreenActivity.class.getName(), full.getComponent().getClassName());
        // Tapping the picture opens it full screen, passing the stored file's path.
        assertEquals(stored, full.getStringExtra("filePath"));
    }

    @Test
    public void offlineEmailAndStatusChangesShowTheNoInternetToast() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This test has no active network and never logs in. Each change must stop at the
        // no-internet toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        String noInternet = context.getString(R.string.no_internet_warning);

        ((EditText) activity.findViewById(R.id.et_email)).setText("me@mail.example");
        activity.findViewById(R.id.b_set).performClick();
        assertEquals(noInternet, ShadowToast.getTextOfLatestToast());

        // Reset so the second assert cannot pass on the first toast.
        ShadowToast.reset();
        activity.findViewById(R.id.iv_edit_status_profile_act).performClick();
        ((EditText) activity.findViewById(R.id.et_status_change_profile_act)).setText("Away");
        activity.findViewById(R.id.iv_next_profile_act).performClick();
        assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
        // The status editor still closes when offline.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_change_status_container).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
