/*
 * Plain data holder for one album whose getters and setters store and return each field as given,
 * with no checks. The upload strategy in this program reads only the path from it, and appends
 * that path to the username before URL-encoding.
 */
package com.bellazo.api.service.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * User album; the path is relative to the user's root ("/" is the root album). Lists start empty
 * rather than null.
 */
public class Album implements Serializable {

    private String name = new String();
    /**
     * The upload strategy appends this directly to the username, so it is expected to start with a
     * slash. With "/" and username demo, the encoded segment is demo%2F and the request path is
     * /album/demo%2F/upload.
     */
    private String path = new String();
    private String thumb = new String();
    /**
     * These three counts are not derived from the lists below, and nothing here keeps them in step
     * with media or subalbums.
     */
    private int photoCount = 0;
    private int videoCount = 0;
    private int subalbumCount = 0;
    private List<Media> media = new ArrayList<Media>();
    private List<Album> subalbums = new ArrayList<Album>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getSubalbumCount() {
        return subalbumCount;
    }

    public void setSubalbumCount(int subalbumCount) {
        this.subalbumCount = subalbumCount;
    }

    /**
     * Returns the stored list itself, so adding to it changes this album. setMedia likewise keeps
     * the caller's list rather than a copy of it, and accepts null.
     */
    public List<Media> getMedia() {
        return media;
    }

    public void setMedia(List<Media> media) {
        this.media = media;
    }

    public List<Album> getSubalbums() {
        return subalbums;
    }

    public void setSubalbums(List<Album> subalbums) {
        this.subalbums = subalbums;
    }
}
