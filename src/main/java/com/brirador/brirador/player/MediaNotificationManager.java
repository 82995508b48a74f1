/*
 * Builds and shows the foreground media notification for RadioService, with play/pause, stop and
 * optional previous/next buttons. Each button sends an action intent back to RadioService, and
 * tapping the body opens MainActivity. startNotify builds a fresh builder on each call and makes
 * the service foreground. updateNotify reuses that stored builder to refresh only the title and
 * subtitle, so it does nothing until startNotify has run once. cancelNotify takes the service out
 * of the foreground.
 */
package com.brirador.brirador.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brirador.brirador.MainActivity;
import com.brirador.brirador.R;
import com.brirador.brirador.settings.Config;

public class MediaNotificationManager {

    private RadioService service;
    private NotificationManagerCompat notificationManager;
    private Resources resources;
    /**
     * The single id used by cancel, startForeground and notify, so every call targets the same
     * notification.
     */
    public static final int NOTIFICATION_ID = 556;
    private final String PRIMARY_CHANNEL = "PRIMARY_CHANNEL_ID";
    private final String PRIMARY_CHANNEL_NAME = "PRIMARY";
    /**
     * Kept after startNotify so updateNotify can rebuild the notification without recreating
     * actions or style.
     */
    NotificationCompat.Builder builder;

    public MediaNotificationManager(RadioService service){
        this.service = service;
        this.resources = service.getResources();
        this.notificationManager = NotificationManagerCompat.from(service);
    }

    /**
     * playbackStatus must not be null, since equals is called on it.
     */
    public void startNotify(String playbackStatus) {
        Bitmap largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_foreground);

        Intent playerIntent = new Intent(service, RadioService.class);
        playerIntent.setAction("com.brirador.brirador.player.ACTION_PAUSE");
        // Each button uses its own request code (1 to 5) so its PendingIntent stays separate from
        // the others.
        PendingIntent pendingIntent = PendingIntent.getService(service, 1, playerIntent, 0);

        int playPauseIcon = R.drawable.ic_pause_white;
        // Only PAUSED shows the play icon and sends ACTION_PLAY; every other status, such as
        // PLAYING or LOADING, keeps the pause icon and ACTION_PAUSE.
        if(playbackStatus.equals(PlaybackStatus.PAUSED)){
            playPauseIcon = R.drawable.ic_play_white;
            playerIntent.setAction("com.brirador.brirador.player.ACTION_PLAY");
            pendingIntent = PendingIntent.getService(service, 2, playerIntent, 0);
        }

        Intent stopIntent = new Intent(service, RadioService.class);
        stopIntent.setAction("com.brirador.brirador.player.ACTION_STOP");
        PendingIntent stopAction = PendingIntent.getService(service, 3, stopIntent, 0);

        Intent prevIntent = new Intent(service,RadioService.class);
        prevIntent.setAction("com.brirador.brirador.player.ACTION_PREV");
        PendingIntent prevAction = PendingIntent.getService(service, 4,prevIntent,0);

        Intent nextIntent = new Intent(service,RadioService.class);
        nextIntent.setAction("com.brirador.brirador.player.ACTION_NEXT");
        PendingIntent nextAction = PendingIntent.getService(service,  5,nextIntent,0);

        Intent intent = new Intent(service, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent activity = PendingIntent.getActivity(service, 0, intent, 0);

        // Removes any earlier notification with this id before the rebuilt one is posted.
        notificationManager.cancel(NOTIFICATION_ID);

        // Notification channels exist only from Android 8.0 (API 26); on older versions the
        // channel id given to the builder is ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL, PRIMARY_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(channel);
        }

        builder = new NotificationCompat.Builder(service,PRIMARY_CHANNEL);
        builder.setAutoCancel(false);
        builder.setContentTitle(Config.PLAYER_TITLE);
        builder.setContentText(Config.PLAYER_SUBTITLE);
        builder.setLargeIcon(largeIcon);
        builder.setContentIntent(activity);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(android.R.drawable.stat_sys_headset);

        // Previous and next are added around play/pause, so the action order is prev, play/pause,
        // next, stop when enabled, or play/pause, stop otherwise.
        if(Config.PLAYER_PREV_NEXT){
            builder.addAction(R.drawable.exo_icon_previous,"prev", prevAction);
        }

        builder.addAction(playPauseIcon,"pause",pendingIntent);

        if(Config.PLAYER_PREV_NEXT){
            builder.addAction(R.drawable.exo_icon_next,"next", nextAction);
        }
        builder.addAction(R.drawable.ic_close_white, "stop", stopAction);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setWhen(System.currentTimeMillis());
        // The compact-view indices follow that action order: with prev/next, {0, 1, 2} shows prev,
        // play/pause and next; without them, {0, 1} shows play/pause and stop.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(service.getMediaSession().getSessionToken())
                .setShowActionsInCompactView(Config.PLAYER_PREV_NEXT ? new int[]{0, 1, 2} : new int[]{0, 1})
                .setShowCancelButton(true)
                .setCancelButtonIntent(stopAction)
        );

        // Posts the notification and makes the service foreground in one step, under
        // NOTIFICATION_ID.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public void updateNotify(){
        // builder stays null until startNotify has run.
        if(builder != null){
            builder.setContentTitle(Config.PLAYER_TITLE);
            builder.setContentText(Config.PLAYER_SUBTITLE);
            notificationManager.notify(NOTIFICATION_ID,builder.build());
        }
    }

    public void cancelNotify() {
        // Passing true also removes the notification, not just the foreground state.
        service.stopForeground(true);
    }
}
