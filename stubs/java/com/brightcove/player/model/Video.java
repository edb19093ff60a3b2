// Stand-in for Brightcove's Video: Brightcove's catalog servers can't be had here, so a video is just
// the id it was asked for.
package com.brightcove.player.model;

public class Video {
    private final String id;

    public Video(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Video(" + id + ")";
    }
}
