/*
 * Holds the string constants for the player's states; callers compare them with equals, as the
 * notification does for PAUSED.
 */
package com.brirador.brirador.player;

public class PlaybackStatus {
    public final static String IDLE = "PlaybackStatus_IDLE";
    public final static String LOADING = "PlaybackStatus_LOADING";
    public final static String PLAYING = "PlaybackStatus_PLAYING";
    public final static String PAUSED = "PlaybackStatus_PAUSED";
    public final static String STOPPED = "PlaybackStatus_STOPPED";
    public final static String ERROR = "PlaybackStatus_ERROR";
}
