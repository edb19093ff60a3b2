// Stand-in for Brightcove's Catalog: the real one looks videos up on Brightcove's servers with the
// account id and policy key, which can't be had here. This one checks that the account id, policy key
// and video id are given and hands the listener, on the main thread, a Video with that id, or an error.
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

public class Catalog {
    private final EventEmitter eventEmitter;
    private final String accountId;
    private final String policyKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Catalog(EventEmitter eventEmitter, String accountId, String policyKey) {
        this.eventEmitter = eventEmitter;
        this.accountId = accountId;
        this.policyKey = policyKey;
    }

    public void findVideoByID(final String videoId, final VideoListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isEmpty(accountId) || isEmpty(policyKey))
                    listener.onError("The catalog needs an account id and a policy key.");
                else if (isEmpty(videoId))
                    listener.onError("No video id given.");
                else
                    listener.onVideo(new Video(videoId));
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
