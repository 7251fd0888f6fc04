/*
 * Shows an ongoing, low-importance notification while the video visit is in the background.
 * Tapping the notification relaunches the activity's own intent, which moves the running instance
 * to the front instead of starting a new one.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;

public class ActivityHelper
{
    private static final String CHANNEL_ID = "wp_video_call";

    /**
     * Posts the ongoing call notification, which brings the activity back to the front.
     */
    public static void onActivityBackgrounded(Activity activity)
    {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = activity.getString(R.string.wp_videovisit_notification);
        // Creating a channel whose ID already exists does not replace it, so repeated calls keep a
        // single channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, text, NotificationManager.IMPORTANCE_LOW));

        Intent intent = new Intent(activity.getIntent()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent that has this
        // request code 0 with the current ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(activity, CHANNEL_ID)
                .setSmallIcon(R.drawable.wp_icon_camera_on)
                .setContentTitle(activity.getTitle())
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        // Because the ID is fixed, each call replaces the previous notification instead of adding
        // another.
        manager.notify(R.id.wp_VideoCallNotification, notification);
    }
}
