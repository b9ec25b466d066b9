/*
 * Posts a chat-message notification that opens ChatWindowActivity for the sender's jid. Each call
 * to notifyUser reuses one builder and one notification ID, so the new notification replaces the
 * previous one while its shown number counts the calls made on this instance.
 */
package com.jalrarel.jalrarel.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.dk.view.drop.R;
import com.jalrarel.jalrarel.app.ChatWindowActivity;

public class NotificationUtil {
    private NotificationCompat.Builder mBuilder;
    private Context context;
    private NotificationManager mNotificationManager;
    /**
     * numMessages starts at 0 and is incremented before display, so the first notification shows 1
     * and the second shows 2.
     */
    private int numMessages, notificationID = 100;

    public NotificationUtil(Context context) {
        this.context = context;
        mBuilder = new NotificationCompat.Builder(this.context);
        numMessages = 0;
    }

    public void notifyUser(String message, String from, String fromJid) {
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(from);
        mBuilder.setContentText(message);
        mBuilder.setNumber(++numMessages);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setLights(Color.MAGENTA, 3000, 1000);
        Intent resultIntent = new Intent(context, ChatWindowActivity.class);
        resultIntent.putExtra("jid", fromJid);
        resultIntent.putExtra("caller", "NotificationUtil");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ChatWindowActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras carry
        // the jid of the latest sender.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationID, mBuilder.build());
    }

    public void updateNotification() {

    }

    /**
     * mNotificationManager is assigned only inside notifyUser, so notifyUser must have run on this
     * instance first.
     */
    public void cancelNotification() {
        mNotificationManager.cancel(notificationID);
    }
}
