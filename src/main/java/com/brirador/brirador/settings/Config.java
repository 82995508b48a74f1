package com.brirador.brirador.settings;

public class Config {
    public static String PLAYER_TITLE = "Brirador Radio";
    public static String PLAYER_SUBTITLE = "Live";
    public static boolean PLAYER_PREV_NEXT = true;
    // The stream that the screen plays: set your station's URL here.
    public static String STREAM_URL = "https://radio.example.com/stream.mp3";
}
