/*
 * Service, bound and started, that owns at most one MediaPlayer for a stream URL and tracks
 * playback as a PlaybackStatus string. playOrPause chooses between a fresh asynchronous prepare,
 * pause and resume, and onPrepared and onError move the status on from there. Every change goes
 * through setStatus, which shows or cancels the notification and posts the status on the default
 * EventBus. Notification buttons arrive as intent actions in onStartCommand. Progress is a
 * percentage of the player's duration and can only be read once the player is prepared.
 */
package com.brirador.brirador.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

public class RadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Same-process callers get this instance back and call its methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager notificationManager;
    private MediaPlayer player;
    private String status = PlaybackStatus.IDLE;
    private String streamUrl;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, "RadioService");
        mediaSession.setActive(true);
        notificationManager = new MediaNotificationManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // String.valueOf turns a null action into a string that matches no case, so an intent
        // without an action changes nothing.
        switch (String.valueOf(intent.getAction())) {
            case "com.brirador.brirador.player.ACTION_PAUSE": pause(); break;
            case "com.brirador.brirador.player.ACTION_PLAY": resume(); break;
            // Prev and next move ten percentage points and are clamped to 0..100. For example,
            // prev at 35% seeks to 25%, and next at 95% seeks to 100%.
            case "com.brirador.brirador.player.ACTION_PREV": setProgress(Math.max(0, getProgress() - 10)); break;
            case "com.brirador.brirador.player.ACTION_NEXT": setProgress(Math.min(100, getProgress() + 10)); break;
            // stop runs first so that STOPPED cancels the notification before the service ends
            // itself.
            case "com.brirador.brirador.player.ACTION_STOP": stop(); stopSelf(); break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        mediaSession.release();
        super.onDestroy();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public String getStatus() {
        return status;
    }

    public boolean isPlaying() {
        return status.equals(PlaybackStatus.PLAYING);
    }

    public void playOrPause(String url) {
        // Any status other than PLAYING or PAUSED forces a fresh play, so a press during LOADING
        // restarts the prepare instead of pausing.
        if (!url.equals(streamUrl) || !prepared()) play(url);
        else if (isPlaying()) pause();
        else resume();
    }

    private void play(String url) {
        // The old player is released before a new one is made, which keeps a single MediaPlayer
        // alive.
        release();
        streamUrl = url;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
            // LOADING is set only after setDataSource succeeds, so a failing URL posts ERROR
            // without any LOADING before it.
            setStatus(PlaybackStatus.LOADING);
        } catch (IOException e) {
            // The failure goes through onError so that the player is released and ERROR is
            // reported the same way as an asynchronous failure.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setStatus(PlaybackStatus.PLAYING);
        // Starting itself keeps the service running as a started service after its clients unbind.
        startService(new Intent(this, RadioService.class));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setStatus(PlaybackStatus.ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }

    private void pause() {
        // Pause does nothing unless the status is PLAYING, so repeated presses post no duplicate
        // status.
        if (isPlaying()) {
            player.pause();
            setStatus(PlaybackStatus.PAUSED);
        }
    }

    private void resume() {
        if (status.equals(PlaybackStatus.PAUSED)) {
            player.start();
            setStatus(PlaybackStatus.PLAYING);
        }
    }

    private void stop() {
        // STOPPED is posted only when a player was actually released, so a second stop posts
        // nothing.
        if (release()) setStatus(PlaybackStatus.STOPPED);
    }

    private boolean release() {
        if (player == null) return false;
        player.release();
        player = null;
        return true;
    }

    private void setStatus(String status) {
        this.status = status;
        // ERROR and STOPPED remove the notification. Every other status, including LOADING and
        // PAUSED, reshows it with that status.
        if (status.equals(PlaybackStatus.ERROR) || status.equals(PlaybackStatus.STOPPED)) notificationManager.cancelNotify();
        else notificationManager.startNotify(status);
        EventBus.getDefault().post(status);
    }

    private boolean prepared() {
        // Only PLAYING and PAUSED count as prepared. In any other state, duration and position
        // report 0 and the player is not touched.
        return isPlaying() || status.equals(PlaybackStatus.PAUSED);
    }

    public long getDuration() {
        return prepared() ? player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared() ? player.getCurrentPosition() : 0;
    }

    public int getProgress() {
        long duration = getDuration();
        // The division truncates: 37,500 ms of 100,000 ms gives 37. A duration of zero or less,
        // such as -1, gives 0 and avoids dividing by zero.
        return duration > 0 ? (int) (getCurrentPosition() * 100 / duration) : 0;
    }

    public void setProgress(int percent) {
        long duration = getDuration();
        // The multiplication is done in long before the division. For example, 100,000 ms at 50
        // seeks to 50,000 ms. The seek is skipped when the player is unprepared or the duration is
        // not positive.
        if (duration > 0) player.seekTo((int) (duration * percent / 100));
    }
}
