package com.pelnenia.pelnenia.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brightcove.player.view.BrightcoveExoPlayerVideoView;

/**
 * Base of the video screens. Subclasses inflate their layout and assign videoView before calling
 * super.onCreateView, which sets up the player; playback pauses with the fragment.
 */
public class BaseVideoFragment extends ApiRequestsFragment {

    /**
     * Assigned by the subclass before super.onCreateView; a null here throws there and in onPause.
     */
    public BrightcoveExoPlayerVideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen stays on while the player is shown.
        videoView.setKeepScreenOn(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Paused before super.onPause, so playback stops while the fragment leaves the screen.
        videoView.pause();
        super.onPause();
    }
}
