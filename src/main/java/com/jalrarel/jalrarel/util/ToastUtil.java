package com.jalrarel.jalrarel.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short toast with the given text.
 */
public class ToastUtil {

    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread.
     */
    public void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
