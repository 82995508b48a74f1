/*
 * Robolectric tests that drive RadioService through RadioManager, MainActivity and the
 * notification actions, and check the exact sequence of statuses posted on the EventBus. host
 * resets the static singletons by reflection, registers shadow media for a URL and makes
 * bindService return a freshly created service. play does all of that, binds, subscribes this test
 * and starts playback, then advances the main looper past the shadow player's preparation delay.
 * The tests record statuses through onStatus and read the shown notification from the shadow
 * NotificationManager.
 */
package com.brirador.brirador;

import static com.brirador.brirador.player.PlaybackStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brirador.brirador.player.*;
import com.brirador.brirador.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String URL = "https://radio.example.com/show.mp3";
    /**
     * Holds every status posted after this test registers, in order.
     */
    private final List<String> statuses = new ArrayList<>();
    private ServiceController<RadioService> controller;
    private RadioService service;
    private RadioManager manager;

    @Subscribe
    public void onStatus(String status) {
        statuses.add(status);
    }

    /** The host's part: bindService answers with a new RadioService, and the URL holds media of that duration. */
    private void host(String url, int durationMs) throws Exception {
        // Clearing these static fields gives each test a new RadioManager and EventBus, so a
        // previous test's service or subscribers cannot leak in.
        for (Field field : new Field[]{RadioManager.class.getDeclaredField("instance"),
                RadioManager.class.getDeclaredField("service"), EventBus.class.getDeclaredField("defaultInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // The second MediaInfo argument is the preparation delay of 500 ms, so the looper must
        // advance past it before onPrepared runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 500));
        controller = Robolectric.buildService(RadioService.class).create();
        service = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, RadioService.class), service.onBind(null));
    }

    private void play(int durationMs) throws Exception {
        host(URL, durationMs);
        manager = RadioManager.with(RuntimeEnvironment.getApplication());
        manager.bind();
        idle(0);
        // Forgets earlier start requests, so the next started service on record is the one
        // onPrepared makes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The test registers after binding, so the recorded statuses begin with the statuses from
        // playOrPause.
        EventBus.getDefault().register(this);
        manager.playOrPause(URL);
        // 1000 ms covers the 500 ms delay, so LOADING and then PLAYING are recorded.
        idle(1000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Notification shown() {
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(MediaNotificationManager.NOTIFICATION_ID);
    }

    private void press(int action) {
        // The intent saved in that button's pending intent is delivered straight to
        // onStartCommand, as a tap would deliver it.
        service.onStartCommand(shadowOf(shown().actions[action].actionIntent).getSavedIntent(), 0, 1);
        idle(0);
    }

    /** The start: MainActivity in its host, printing what the screen shows (mvn -q test -Dtest=PlayerTest#start). */
    @Test
    public void start() throws Exception {
        // No player exists yet, so the first check sees the initial IDLE, which setStatus never
        // posts.
        host(Config.STREAM_URL, -1);
        EventBus.getDefault().register(this);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView button = activity.findViewById(R.id.play);
        String station = ((TextView) activity.findViewById(R.id.title)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.subtitle)).getText();
        assertEquals(Config.PLAYER_TITLE + " / " + Config.PLAYER_SUBTITLE, station);
        for (String expected : new String[]{"Play " + IDLE, "Pause " + PLAYING, "Play " + PAUSED, "Pause " + PLAYING}) {
            // The first entry only checks the starting state. The next three clicks play the
            // stream, pause it and resume it.
            if (!expected.endsWith(IDLE)) button.performClick();
            idle(1000);
            System.out.println("Screen: " + station + " [" + button.getText() + "] " + service.getStatus());
            assertEquals(expected, button.getText() + " " + service.getStatus());
        }
        assertEquals(asList(LOADING, PLAYING, PAUSED, PLAYING), statuses);
        assertNotNull(shown());
    }

    @Test
    public void streamThatCannotBePlayedGivesError() throws Exception {
        // setDataSource now throws for the stream URL, so the click reaches onError through the
        // catch and posts ERROR without LOADING.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Config.STREAM_URL), new IOException());
        play(60000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.play).performClick();
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URL)).scheduleErrorAtOffset(1000, 1, 0);
        manager.playOrPause(URL);
        idle(2000);
        // The second PLAYING comes from starting the activity before the click. After switching
        // URLs, the stream prepares at 500 ms, and the scheduled error at 1000 ms posts the final
        // ERROR.
        assertEquals(asList(LOADING, PLAYING, PLAYING, ERROR, LOADING, PLAYING, ERROR), statuses);
        assertNull(shown());
    }

    @Test
    public void progressIsPercentOfTheDuration() throws Exception {
        play(100000);
        // 50% of 100,000 ms seeks to 50,000 ms, which reads back as 50.
        manager.setProgress(50);
        idle(0);
        assertEquals(50, manager.getProgress());
        // A duration of -1 makes setProgress skip the seek and getProgress return 0, even though
        // the stream is PLAYING.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Config.STREAM_URL), new ShadowMediaPlayer.MediaInfo(-1, 0));
        manager.playOrPause(Config.STREAM_URL);
        idle(5000);
        manager.setProgress(50);
        assertEquals(0, manager.getProgress());
    }

    @Test
    public void notificationButtonsReachTheService() throws Exception {
        play(100000);
        press(1);
        assertEquals(PAUSED, service.getStatus());
        press(1);
        press(2);
        // Pause and resume, then next twice takes progress to 20% and prev takes it to 10%. Seeks
        // post no status.
        press(2);
        press(0);
        assertEquals(asList(LOADING, PLAYING, PAUSED, PLAYING), statuses);
        assertEquals(10, service.getProgress());
        // An intent without an action leaves the status and the notification unchanged.
        service.onStartCommand(new Intent(), 0, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
        MediaNotificationManager notification = new MediaNotificationManager(service);
        Config.PLAYER_PREV_NEXT = false;
        notification.startNotify(PLAYING);
        Config.PLAYER_PREV_NEXT = true;
        // Rebuilding the content view of the notification made with the flag off must not throw.
        Notification.Builder.recoverBuilder(service, shown()).createContentView();
        String subtitle = Config.PLAYER_SUBTITLE;
        Config.PLAYER_SUBTITLE = "News";
        // updateNotify reads the subtitle again, as the asserted text shows.
        notification.updateNotify();
        Config.PLAYER_SUBTITLE = subtitle;
        assertEquals("News", shown().extras.getString(Notification.EXTRA_TEXT));
        // In the notification made with the flag off, index 1 stops playback, and the service then
        // calls stopSelf.
        press(1);
        assertEquals(STOPPED, service.getStatus());
        assertNull(shown());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopEndsPlaybackOnceTheServiceIsDestroyed() throws Exception {
        play(60000);
        assertTrue(manager.isPlaying());
        // This start was recorded after the clear in play, so it comes from onPrepared.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        manager.stop();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // stopSelf shows that stop already released the player, so onDestroy's stop posts nothing
        // more and STOPPED stays last.
        controller.destroy();
        assertEquals(STOPPED, statuses.get(statuses.size() - 1));
        assertNull(shown());
    }
}
