package com.jalrarel.jalrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Settings, Social and Select image screens open with their layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlainScreensTest {

    /**
     * Assumes the screen's text is the first child of the layout's root. Reordering the layout
     * breaks the cast.
     */
    private static String shownText(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    @Test
    public void plainScreensOpenWithTheirLayouts() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.settings_text), shownText(settings));
        // The Settings screen hides its action bar.
        assertFalse(settings.getSupportActionBar().isShowing());

        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        assertEquals(social.getString(R.string.social_text), shownText(social));
        // The Social screen also shows a "Social" toast when it opens.
        assertEquals("Social", ShadowToast.getTextOfLatestToast());
        assertFalse(social.getSupportActionBar().isShowing());

        SelectImageActivity selectImage = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        // Only the text is checked here; this screen's action bar is not.
        assertEquals(selectImage.getString(R.string.select_image_text), shownText(selectImage));
    }
}
