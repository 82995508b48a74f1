/*
 * Mutable static settings that are read where they are used: the station title and subtitle, a
 * prev/next flag and the stream URL. The tests change them temporarily.
 */
package com.brirador.brirador.settings;

public class Config {
    public static String PLAYER_TITLE = "Brirador Radio";
    public static String PLAYER_SUBTITLE = "Live";
    public static boolean PLAYER_PREV_NEXT = true;
    public static String STREAM_URL = "https://radio.example.com/stream.mp3";
}
