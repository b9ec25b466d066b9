/*
 * Loads settings_activity and hides the action bar; the up button, colour and title are then set
 * on the hidden bar. The empty onSaveInstanceState skips the super call, and Back finishes.
 */
package com.jalrarel.jalrarel.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

public class SettingsActivity extends ActionBarActivity {
	private ActionBar actionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		actionBar = getSupportActionBar();
		actionBar.hide();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#3c93c9")));

		actionBar.setTitle("Settings");
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {}


	@Override
	public void onBackPressed() {
		finish();
	}
}
