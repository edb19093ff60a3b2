/*
 * Plays one post's video with the Brightcove player. onCreateView inflates the layout, sets the
 * inherited videoView, calls the base class, then asks the Brightcove catalog for the post's
 * video, and playback starts when the video arrives. A null post makes the activity go back, while
 * a missing account id, policy key or video id, or a failed lookup, shows an alert instead.
 * Resuming enables the left menu and records a screen view; pausing disables the menu.
 */
package com.pelnenia.pelnenia.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.base.BaseVideoFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.helpers2.Analytics;
import com.pelnenia.raptorsrapture.R;

public class ArticleVideoFragment extends BaseVideoFragment {
    public Post article;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_video, null);

        // The inherited field is assigned before the base onCreateView and before loadVideo, which
        // reads its event emitter.
        videoView = (BrightcoveExoPlayerVideoView) view.findViewById(R.id.brightcove_video_view);

        super.onCreateView(inflater, container, savedInstanceState);

        loadVideo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.trackScreen("Video");

        ((LeftMenuActivity)getActivity()).setActionBarTitle(null);
        ((LeftMenuActivity)getActivity()).setMenuEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((LeftMenuActivity)getActivity()).setMenuEnabled(false);
    }

    /**
     * The checks run in the order post, account id, policy key, video id. The first value that is
     * null or empty picks the outcome and stops loading, so at most one alert is shown.
     */
    private void loadVideo() {
        if (this.article == null) {
            getActivity().onBackPressed();
            return;
        }

        if (this.article.accountId == null || this.article.accountId.isEmpty()) {
            AppDelegate.showAlert(R.string.video_error_title, R.string.video_error_account_id_message, getActivity());
            return;
        }
        if (this.article.policyKey == null || this.article.policyKey.isEmpty()) {
            AppDelegate.showAlert(R.string.video_error_title, R.string.video_error_policy_key_message, getActivity());
            return;
        }
        if (this.article.videoGuid == null || this.article.videoGuid.isEmpty()) {
            AppDelegate.showAlert(R.string.video_error_title, R.string.video_error_video_id_message, getActivity());
            return;
        }

        EventEmitter eventEmitter = videoView.getEventEmitter();
        // The catalog is built from the post's account id and policy key, and it reports through
        // the view's event emitter.
        Catalog catalog = new Catalog(eventEmitter, article.accountId, article.policyKey);

        // The lookup is asynchronous: a result either adds the video to the view and starts
        // playback, or shows the generic video error alert.
        catalog.findVideoByID(this.article.videoGuid, new VideoListener() {
            @Override
            public void onVideo(Video video) {
                videoView.add(video);
                videoView.start();
            }
            @Override
            public void onError(String error) {
                AppDelegate.showAlert(R.string.video_error_title, R.string.video_error_message, getActivity());
            }
        });
    }

}
