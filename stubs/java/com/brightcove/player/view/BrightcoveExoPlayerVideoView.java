// Stand-in for Brightcove's BrightcoveExoPlayerVideoView: the real view streams video from Brightcove's
// servers through ExoPlayer, which can't be had here. This view draws only a dark background; it keeps
// the videos it is given in a playlist and tracks whether the current one is "playing".
package com.brightcove.player.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrightcoveExoPlayerVideoView extends FrameLayout {
    private final EventEmitter eventEmitter = new EventEmitter();
    private final List<Video> playlist = new ArrayList<>();
    private boolean playing;

    public BrightcoveExoPlayerVideoView(Context context) {
        this(context, null);
    }

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void add(Video video) {
        playlist.add(video);
    }

    /** Starts the current (first) video; does nothing while the playlist is empty. */
    public void start() {
        // Only sets a flag; unlike the real view, nothing loads, plays or emits events.
        playing = !playlist.isEmpty();
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The video start() plays, or null while the playlist is empty. */
    public Video getCurrentVideo() {
        return playlist.isEmpty() ? null : playlist.get(0);
    }

    public List<Video> getList() {
        return Collections.unmodifiableList(playlist);
    }
}
