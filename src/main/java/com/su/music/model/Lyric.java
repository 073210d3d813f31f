/*
 * Holds one timed lyric line, its text and an optional translation, which the two-argument
 * constructor leaves null.
 */
package com.su.music.model;

/**
 * Lyric line
 */
public class Lyric {
    public long time;
    public String text;
    public String translation;

    public Lyric(long time, String text) {
        this.time = time;
        this.text = text;
        this.translation = null;
    }

    public Lyric(long time, String text, String translation) {
        this.time = time;
        this.text = text;
        this.translation = translation;
    }
}
