// Stand-in for Brightcove's VideoListener: Brightcove's catalog servers can't be had here; the local
// Catalog stand-in calls onVideo with the video it made, or onError (which by default just logs).
package com.brightcove.player.edge;

import android.util.Log;

import com.brightcove.player.model.Video;

public abstract class VideoListener {
    public abstract void onVideo(Video video);

    public void onError(String error) {
        Log.e("VideoListener", error);
    }
}
