/*
 * Plays one YouTube video whose ID is read from a JSON object, under the key named by its viewKey
 * field followed by ".youTubeVideoID". The API key lives in the static sYoutubeAPI, which
 * onSaveInstanceState writes to the bundle and onCreate restores, and init passes it to the
 * player's initializer. The video is loaded from the start only after a fresh initialization; a
 * restored player resumes by itself.
 */
package com.obbevel.android.aodlib.Fragments;

import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Fragment that plays a YouTube video.
 * </p>
 */
public class AODYoutubeVideoPlayerFragment extends YouTubePlayerSupportFragment {
    private static final String LOG_TAG = AODYoutubeVideoPlayerFragment.class.getSimpleName();
    private YouTubePlayer mActivePlayer;

    /**
     * Shared by every instance and written into each instance's saved state, so it can be restored
     * after the process is recreated.
     */
    public static String sYoutubeAPI = "";

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("youtube_api", sYoutubeAPI);
    }

    public static AODYoutubeVideoPlayerFragment newInstance(JSONObject data) {
        AODYoutubeVideoPlayerFragment playerYouTubeFrag = new AODYoutubeVideoPlayerFragment();
        Bundle bundle = new Bundle();

        String videoID = null;
        try {
            // For example, viewKey "clip" means the ID is read from "clip.youTubeVideoID"; a
            // missing key throws JSONException, which is logged and leaves videoID null.
            String viewKey = data.getString("viewKey");
            if (viewKey != null) {
                videoID = data.getString(viewKey + ".youTubeVideoID");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "youtube video id not found in Json: " + data.toString(), e);
        }


        // Without a video ID the fragment gets no arguments and init is never called.
        if (videoID != null) {
            bundle.putString("videoID", videoID);
            playerYouTubeFrag.setArguments(bundle);
            playerYouTubeFrag.init();
        }

        return playerYouTubeFrag;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null && bundle.getString("youtube_api") != null) {
            sYoutubeAPI = bundle.getString("youtube_api");
        }
        // A recreated fragment must initialize the player again; on first creation newInstance has
        // already called init, so this runs only when a saved bundle exists.
        if (bundle != null && getArguments() != null && getArguments().getString("videoID") != null) {
            init();
        }
    }

    private void init() {
        // This uses whatever sYoutubeAPI holds when newInstance (or a restored onCreate) runs, so
        // the key must be set before that call.
        initialize(sYoutubeAPI, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                mActivePlayer = youTubePlayer;
                mActivePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

                // Start buffering only if not resuming from a saved state. Otherwise,let the player automatically resume the playback process.
                if (!wasRestored) {
                    // 0 is the start position in milliseconds.
                    mActivePlayer.loadVideo(getArguments().getString("videoID"), 0);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                // Failure is only logged, and the fragment is left without an active player.
                Log.e(LOG_TAG, "youtube video player on initialization failed: " + youTubeInitializationResult.toString());
                Log.e(LOG_TAG, "If SERVICE_MISSING: Please check if you have installed the Youtube App");
            }
        });
    }
}
