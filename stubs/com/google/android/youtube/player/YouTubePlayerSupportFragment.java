// Stand-in for the YouTube player API's support fragment: its player plays nothing and shows the id of the
// loaded video in a plain text view.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener mListener;
    private TextView mVideoView;
    private String mVideoId;

    private final YouTubePlayer mPlayer = new YouTubePlayer() {
        @Override
        public void setPlayerStyle(PlayerStyle style) {
            // A text view has no controls to style.
        }

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            mVideoId = videoId;
            if (mVideoView != null) {
                mVideoView.setText(videoId);
            }
        }
    };

    /**
     * As in the API, an empty key is refused at once. The player is handed to the listener once the
     * fragment's view exists; no player state is saved, so it is never restored.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        mListener = listener;
        if (mVideoView != null) {
            deliverPlayer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mVideoView = new TextView(inflater.getContext());
        mVideoView.setGravity(Gravity.CENTER);
        mVideoView.setText(mVideoId);
        if (mListener != null) {
            deliverPlayer();
        }
        return mVideoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mVideoView = null;
    }

    private void deliverPlayer() {
        YouTubePlayer.OnInitializedListener listener = mListener;
        mListener = null;
        listener.onInitializationSuccess(this, mPlayer, false);
    }
}
