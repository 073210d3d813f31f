/*
 * Plain data holder for one playlist: id, name, image, author and song count.
 */
package com.su.music.model;

public class Playlist {
    public String id;
    public String name;
    public String img;
    public String author;
    public int songCount;
}
