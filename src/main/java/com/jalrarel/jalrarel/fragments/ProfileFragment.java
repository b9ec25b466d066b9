/*
 * Fragment with no view logic whose onSaveInstanceState override leaves the state bundle
 * untouched.
 */
package com.jalrarel.jalrarel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ProfileFragment extends Fragment {
	public ProfileFragment() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

}
