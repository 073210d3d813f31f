/*
 * Plain mutable data holder for one song, including its add time and play count.
 */
package com.su.music.model;

public class Song {
    public String id;
    public String name;
    public String artist;
    public String album;
    public String pic;
    public String url;
    public long addTime;
    public int playCount;
}
