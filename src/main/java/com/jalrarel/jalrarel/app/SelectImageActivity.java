/*
 * Displays the activity_image_select layout in an action-bar activity and adds no other behavior
 * to the standard lifecycle.
 */
package com.jalrarel.jalrarel.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class SelectImageActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_select);
    }
}
