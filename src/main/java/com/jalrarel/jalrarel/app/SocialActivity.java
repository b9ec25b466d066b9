/*
 * Loads social_activity, shows a long "Social" toast and hides the action bar; saving instance
 * state is skipped and Back finishes.
 */
package com.jalrarel.jalrarel.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

public class SocialActivity extends ActionBarActivity {
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_activity);
		Toast.makeText(getApplicationContext(), "Social", Toast.LENGTH_LONG).show();
		actionBar = getSupportActionBar();
		actionBar.hide();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {}


	@Override
	public void onBackPressed() {
		finish();
	}
}
