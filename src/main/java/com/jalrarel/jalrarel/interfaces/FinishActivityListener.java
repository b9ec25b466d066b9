/*
 * Callback asking the implementer to finish an activity, given a Context.
 */
package com.jalrarel.jalrarel.interfaces;

import android.content.Context;

public interface FinishActivityListener {
	public void onFinishActivityNeeded(Context context);
}
