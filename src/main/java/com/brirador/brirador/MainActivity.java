/*
 * Shows the station title and subtitle from Config and one button that hands the configured stream
 * URL to a RadioManager on every press. The button label follows status strings posted on the
 * default EventBus. The subscription and the manager binding are opened in onStart and closed in
 * onStop, so statuses reach the activity only while it is started.
 */
package com.brirador.brirador;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brirador.brirador.player.PlaybackStatus;
import com.brirador.brirador.player.RadioManager;
import com.brirador.brirador.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Activity {

    private RadioManager radioManager;
    private Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.title)).setText(Config.PLAYER_TITLE);
        ((TextView) findViewById(R.id.subtitle)).setText(Config.PLAYER_SUBTITLE);
        radioManager = RadioManager.with(getApplicationContext());
        playButton = findViewById(R.id.play);
        // Config.STREAM_URL is read when the click happens, not when the activity is created, so a
        // changed value is used on the next press.
        playButton.setOnClickListener(v -> radioManager.playOrPause(Config.STREAM_URL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        radioManager.bind();
    }

    @Override
    protected void onStop() {
        // Teardown runs in the reverse order of onStart, and both happen before super.onStop.
        radioManager.unbind();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * RadioService posts from whatever thread calls setStatus, and MAIN delivery lets this method
     * touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatus(String status) {
        // LOADING counts as on, so the button already offers Pause while the stream is still
        // preparing.
        boolean on = status.equals(PlaybackStatus.LOADING) || status.equals(PlaybackStatus.PLAYING);
        playButton.setText(on ? R.string.pause : R.string.play);
        // ERROR is not on, so the label falls back to Play and a short toast is shown as well.
        if (status.equals(PlaybackStatus.ERROR)) Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
    }
}
