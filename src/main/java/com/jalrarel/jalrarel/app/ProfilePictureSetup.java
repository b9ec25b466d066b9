package com.jalrarel.jalrarel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;

import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.util.ToastUtil;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

/**
 * Lets the user pick a picture, scales it down to a JPEG file, stores that file as the User's
 * profile picture and saves it as the vCard avatar, then finishes.
 */
public class ProfilePictureSetup extends ActionBarActivity {

    private static final int REQUEST_CODE_FROM_GALLERY = 0;
    /**
     * Longest side of the saved picture, small enough for a vCard stanza.
     */
    private static final int MAX_SIZE = 256;

    private ActionBar actionBar;
    private ImageView ivPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_picture_setup);

        actionBar = getSupportActionBar();
        actionBar.hide();

        ivPicture = (ImageView) findViewById(R.id.iv_profile_picture_setup);

        findViewById(R.id.b_profile_picture_setup_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        });

        // The picker opens straight away; the button opens it again after a cancel.
        if (savedInstanceState == null) {
            pickPicture();
        }
    }

    private void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_FROM_GALLERY || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap = decodeScaled(data.getData());
        if (bitmap == null) {
            new ToastUtil().showToast(this, getResources().getString(R.string.profile_picture_setup_failed));
            return;
        }
        ivPicture.setImageBitmap(bitmap);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
        byte[] avatar = bytes.toByteArray();

        String filePath = saveFile(avatar);
        if (filePath == null) {
            new ToastUtil().showToast(this, getResources().getString(R.string.profile_picture_setup_failed));
            return;
        }

        Realm realm = Realm.getInstance(this, "Messages.realm");
        User user = realm.where(User.class).findFirst();
        if (user != null) {
            realm.beginTransaction();
            user.setProfilePic(filePath);
            realm.commitTransaction();
        }
        realm.close();

        saveVCardAvatar(avatar);

        finish();
    }

    /**
     * Reads the picture at a sample size that keeps it near MAX_SIZE, then scales it to fit.
     */
    private Bitmap decodeScaled(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            int sampleSize = 1;
            while (bounds.outWidth / (sampleSize * 2) >= MAX_SIZE && bounds.outHeight / (sampleSize * 2) >= MAX_SIZE) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > MAX_SIZE || height > MAX_SIZE) {
                float scale = Math.min((float) MAX_SIZE / width, (float) MAX_SIZE / height);
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return the saved file's absolute path, or null when it could not be written
     */
    private String saveFile(byte[] picture) {
        File folder = new File(Environment.getExternalStorageDirectory(), "JALRAREL/Profile Pictures");
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, "my_profile_picture.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(picture);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Saves the picture as the avatar of the own vCard, as ProfileActivity saves the e-mail and
     * status. Without a logged in connection only the local picture is changed.
     */
    private void saveVCardAvatar(byte[] avatar) {
        if (XMPPServerConnection.getInstance().getConnection() == null
                || !XMPPServerConnection.getInstance().getConnection().isConnected()
                || !XMPPServerConnection.getInstance().getConnection().isAuthenticated()) {
            new ToastUtil().showToast(this, getResources().getString(R.string.no_internet_warning));
            return;
        }
        ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
        VCardManager vCardManager = VCardManager.getInstanceFor(XMPPServerConnection.getInstance().getConnection());
        try {
            VCard vCard = vCardManager.loadVCard();
            if (vCard == null) {
                vCard = new VCard();
            }
            vCard.setAvatar(avatar);
            vCardManager.saveVCard(vCard);
        } catch (NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPErrorException e) {
            e.printStackTrace();
        } catch (NotConnectedException e) {
            e.printStackTrace();
        }
    }
}
