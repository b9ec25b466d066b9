/*
 * Fragment with no view logic whose onSaveInstanceState override leaves the state bundle
 * untouched.
 */
package com.jalrarel.jalrarel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ContactsFragment extends Fragment {
	
	public ContactsFragment() {
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
}
