package com.jalrarel.jalrarel.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.jalrarel.jalrarel.app.ChatWindowActivity;
import com.jalrarel.jalrarel.app.MainActivity;
import com.jalrarel.jalrarel.app.WelcomeActivity;

import java.util.List;

/**
 * Tells whether one of the app's screens is the activity on top of the current task. The tab
 * screens run inside MainActivity, so they count as MainActivity here.
 */
public class RunningTasksUtil {

    public boolean isMainActivityRunning(Context context) {
        return isTopActivity(context, MainActivity.class.getName());
    }

    public boolean isWelcomeActivityRunning(Context context) {
        return isTopActivity(context, WelcomeActivity.class.getName());
    }

    public boolean isChatWindowActivityRunning(Context context) {
        return isTopActivity(context, ChatWindowActivity.class.getName());
    }

    private boolean isTopActivity(Context context, String className) {
        if (context == null) {
            return false;
        }
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        // Only the most recent task is asked for, and only its top activity is compared, so a
        // screen lower in the stack counts as not running.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName topActivity = tasks.get(0).topActivity;
        // Compares full class names exactly, so a subclass of the activity does not match.
        return topActivity != null && className.equals(topActivity.getClassName());
    }
}
