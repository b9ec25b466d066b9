package com.jalrarel.jalrarel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the picture file given in the "filePath" extra over the whole screen. A missing file shows
 * the default picture, as the profile screen does.
 */
public class ImageDisplayFullScreenActivity extends ActionBarActivity {

    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_display_full_screen);

        actionBar = getSupportActionBar();
        actionBar.hide();

        ImageView ivImage = (ImageView) findViewById(R.id.iv_image_display_full_screen);

        String filePath = getIntent().getStringExtra("filePath");
        Bitmap bitmap = null;
        if (filePath != null && new File(filePath).exists()) {
            bitmap = decodeForScreen(filePath);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nature);
        }
        ivImage.setImageBitmap(bitmap);
    }

    /**
     * Decodes the file at the largest power-of-two reduction that still covers the screen.
     */
    private Bitmap decodeForScreen(String filePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && bounds.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
