/*
 * Plays a remote video in a full-size VideoView with a custom media controller drawn over it, and
 * takes part in the AOD style and view-state machinery. setAODData hands the "releaseUrl" string
 * to a background task that reads the HTTP redirect target. That task's UI-thread callback loads
 * the target into the VideoView and starts it. The controller drives playback back through this
 * view's MediaPlayerControl methods, which mostly forward to the VideoView. A position handed back
 * through restoreAODViewState is kept in currentPosition and applied as a seek when the next load
 * finishes.
 */
package com.obbevel.android.aod_support_theplatform_video;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Views.AODCustomMediaController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AODThePlatformNativeVideoPlayerFrameView extends FrameLayout implements AODView, AODBubbleActionChainNode,
        com.obbevel.android.aodlib.Views.
                AODCustomMediaController.MediaPlayerControl {
    private VideoView videoView;
    private List<AODStyle> styleList;
    private AODViewState additionalViewState;
    private boolean isFullScreen;
    private AODStyle currentStyle;
    private AODStyle.AODBorder border;
    private AODStyle.AODShadow shadow;
    private boolean isPlayingRemotely;
    private boolean isCasting;

    private AODCustomMediaController mc;

    /**
     * Position in milliseconds to seek to once the redirect target is loaded. It is set only by
     * restoreAODViewState, and zero means start from the beginning.
     */
    private int currentPosition = 0;

    /**
     * Handler bound to the thread that builds the view, used to repost the progress runnable.
     */
    private Handler myHandle = new Handler();

    public AODThePlatformNativeVideoPlayerFrameView(Context context) {
        super(context);
        this.setBackgroundColor(0xFF000000);
        styleList = new ArrayList<>();
        additionalViewState = new AODViewState();


        // The VideoView is added before the controller, so the FrameLayout draws the controller on
        // top of the video.
        videoView = new VideoView(this.getContext());
        mc = new AODCustomMediaController(this.getContext());
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(layoutParams);


        this.addView(videoView);
        this.addView(mc);

        // Gives the controller this view as its player, so its buttons call start, pause and
        // seekTo here.
        mc.setPlayer(this);
    }

    /**
     * Reposts itself every 500 ms while the VideoView reports playing, and stops reposting the
     * first time it runs while playback is paused or ended.
     */
    private Runnable mVideoProgressRunnable = new Runnable() {
        @Override
        public void run() {

            if (videoView.isPlaying()) {
                myHandle.postDelayed(this, 500);
            }
        }
    };


    @Override
    public void start() {
        videoView.start();
        // Posting queues the repeating check on the handler's thread instead of running it inline.
        myHandle.post(mVideoProgressRunnable);
        // Keeps the controller's play/pause icon in step with the new state; pause does the same.
        mc.togglePlayPauseButtonIcon();
    }

    @Override
    public void pause() {
        videoView.pause();
        mc.togglePlayPauseButtonIcon();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        videoView.seekTo(pos);
    }

    @Override
    public void replay() {

    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return videoView.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return videoView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return videoView.canSeekForward();
    }

    @Override
    public boolean isFullScreen() {
        return isFullScreen;
    }

    @Override
    public void toggleFullScreen() {

    }

    @Override
    public boolean isRemotePlayerPlaying() {
        return false;
    }

    @Override
    public boolean isCasting() {
        return false;
    }

    @Override
    public void onMediaEnds() {

    }

    @Override
    public boolean isClipAd() {
        return false;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public JSONObject getShareInfo() {
        return null;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs become EXACTLY with the size the parent offered, so the frame fills it even
        // under AT_MOST. For example, AT_MOST 1080 becomes EXACTLY 1080, while UNSPECIFIED keeps
        // whatever size it carries, often 0.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Borders from the style engine are drawn before the normal FrameLayout drawing.
        AODStyleEngine.drawMyBorders(this, canvas);

        super.onDraw(canvas);
    }

    @Override
    public void setAODData(HashMap<String, Object> data) {
        // Nothing happens unless the map holds a String under "releaseUrl"; a missing key or a
        // value of another type is ignored.
        if (data.get("releaseUrl") instanceof String) {
            String videoID = (String) data.get("releaseUrl");

            try {
                // A new task is built for each call, since an AsyncTask instance can be executed
                // only once.
                RedirectURLTask task = new RedirectURLTask();
                task.execute(videoID);
            } catch (Exception e) {
                // This dialog covers only exceptions thrown while creating or launching the task
                // on this thread; errors inside the network work are printed or logged instead.
                AlertDialog alertDialog = new AlertDialog.Builder(this.getContext()).create();
                alertDialog.setTitle("Invalid URL");
                alertDialog.setMessage("You've entered an invalid URL");
                alertDialog.setCancelable(true);
                alertDialog.show();
            }


        }
    }

    // Reads the redirect target of the release URL without following it, then plays it.
    class RedirectURLTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            URL url;
            HttpURLConnection con = null;
            try {
                url = new URL(params[0]);
                con = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (con == null) {
                return null;
            }

            // Redirects are not followed, so the response keeps the Location header that names the
            // media address.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit/537.36 (KHTML, like Gecko) C" +
                    "hrome/48.0.2564.116 Safari/537.36");
            con.setUseCaches(false);
            try {
                con.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Gives null when the response carries no Location header.
            return con.getHeaderField("Location");
        }

        @Override
        protected void onPostExecute(String location) {
            super.onPostExecute(location);

            try {

                // A null location makes Uri.parse throw, and the catch below turns that into a log
                // line, leaving the view without a video.
                Uri uri = Uri.parse(location);


                videoView.setVideoURI(uri);
                // A restored position is applied before start, so playback resumes there instead
                // of at zero.
                if (currentPosition != 0) {
                    videoView.seekTo(currentPosition);
                }

                videoView.start();
            } catch (Exception e) {
                Log.d("TEST", "play failed");
            }
        }

    }

    @Override
    public void setAODStyle(AODStyle style) {

    }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> data) {

    }

    @Override
    public AODStyle.AODFrame getAODFrame() {
        return null;
    }

    @Override
    public void setAODFrame(AODStyle.AODFrame frame) {

    }

    @Override
    public int[] getMargin() {
        // Returns an empty array, never null.
        return new int[0];
    }

    @Override
    public void setMargin(int[] margin) {

    }


    @Override
    public void registerStyleToAODView(AODStyle style) {
        AODStyleEngine.addStyle(this, style);
    }

    @Override
    public List<AODStyle> getRegisteredAODStyles() {
        // Returns the view's own list, so the style engine and callers see and change the same
        // instance.
        return styleList;
    }

    @Override
    public AODStyle getValidStyle() {
        return AODStyleEngine.getValidStyle(this);
    }

    @Override
    public AODViewState saveAODViewState() {
        // The position is recorded only while playing; when paused or stopped, the last saved
        // value is kept.
        if (videoView.isPlaying()) {
            additionalViewState.setCurrentPosition(videoView.getCurrentPosition());
        }

        return additionalViewState;
    }

    @Override
    public void restoreAODViewState(AODViewState viewState) {
        // The given state object replaces the view's own, and its position is picked up by the
        // next completed load.
        additionalViewState = viewState;
        currentPosition = viewState.getCurrentPosition();

    }

    @Override
    public AODViewState getAODViewState() {
        return additionalViewState;
    }

    @Override
    public void setCurrentStyle(AODStyle style) {
        this.currentStyle = style;
    }

    @Override
    public AODStyle getCurrentStyle() {
        return currentStyle;
    }

    @Override
    public boolean setStylesIfCached() {
        return AODStyleEngine.setStylesIfCached(this);

    }

    @Override
    public void resetData() {

    }

    @Override
    public AODStyle.AODShadow getAODShadow() {
        return shadow;
    }

    @Override
    public AODStyle.AODBorder getAODBorder() {
        return border;
    }

    @Override
    public void setAODShadow(AODStyle.AODShadow shadow) {
        this.shadow = shadow;
    }

    @Override
    public void setAODBorder(AODStyle.AODBorder border) {
        this.border = border;
    }


    @Override
    public void performBubbleAction(View sourceView, View caller, String tag) {

    }
}
