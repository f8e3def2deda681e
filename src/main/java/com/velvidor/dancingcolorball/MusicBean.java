package com.velvidor.dancingcolorball;

/**
 * One audio file of the media store, as CourtomActivity reports it.
 */
public class MusicBean {
    public int id;
    public String mediaPath;
    public String name;
    public String title;
    public String mimeType;
}
