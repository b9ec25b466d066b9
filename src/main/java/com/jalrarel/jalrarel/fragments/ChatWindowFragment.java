/*
 * Support-library fragment with only a public no-argument constructor and no behaviour of its own.
 */
package com.jalrarel.jalrarel.fragments;

import android.support.v4.app.Fragment;

public class ChatWindowFragment extends Fragment {

	public ChatWindowFragment() {
	}

}
