/*
 * Plays a remote video through one MediaPlayer that renders into a TextureView, with a stock
 * MediaController, and takes part in the AOD style and view-state machinery. setAODData starts a
 * task that reads the HTTP redirect target of "releaseUrl". Its UI-thread callback resets the
 * player, attaches the surface if one exists, sets the source and prepares asynchronously;
 * onPrepared then calls start. The surface can appear before or after a load, so both
 * onSurfaceTextureAvailable and the load attach it, and onSurfaceTextureDestroyed detaches it.
 * mCurrentState follows the player's callbacks and the controller's calls, and isPlaying reports
 * it. The frame intercepts every touch: a tap toggles the controller and the title bar of the
 * nearest AODRootView ancestor, and a long press slides the grandparent view upward.
 */
package com.obbevel.android.aod_support_theplatform_video;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Views.AODRootView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AODThePlatformTextureVideoPlayerFrameView extends FrameLayout implements AODView,
        AODBubbleActionChainNode,
        TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaController.MediaPlayerControl {


    /**
     * Stock controller anchored to the texture view; it reads and drives playback through this
     * frame's MediaPlayerControl methods.
     */
    MediaController mc;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface videoSurface;
    private Uri dataSource;
    /**
     * Playback state kept by this view. onPostExecute sets PREPARING, onPrepared sets PREPARED,
     * start sets PLAYING, pause sets PAUSED and onCompletion sets PLAYBACK_COMPLETED.
     */
    private int mCurrentState = STATE_IDLE;
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    /**
     * Last percentage reported by the player's buffering callback, 0 until the first report.
     */
    private int bufferPercentage = 0;
    private int currentPosition = 0;
    private List<AODStyle> styleList;
    private AODViewState additionalViewState;
    private AODStyle currentStyle;
    private AODStyle.AODBorder border;
    private AODStyle.AODShadow shadow;

    public AODThePlatformTextureVideoPlayerFrameView(Context context) {
        super(context);
        this.setBackgroundColor(0xFF000000);
        styleList = new ArrayList<>();
        additionalViewState = new AODViewState();

        textureView = new TextureView(this.getContext());
        // Registers this frame for surface callbacks, so video output can be attached once the
        // texture view has a surface.
        textureView.setSurfaceTextureListener(this);
        this.addView(textureView);


        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        textureView.setLayoutParams(layoutParams);
        // One player per view for its whole life. setDataSource is accepted only from the idle
        // state, so onPostExecute resets the player before each load.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


        mc = new MediaController(this.getContext());
        mc.setAnchorView(textureView);
        mc.setMediaPlayer(this);
        mc.setEnabled(true);


        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is captured before the toggle, so true here means the controller was
                // showing and is now being hidden.
                boolean isShowing = false;
                if (mc != null) {
                    isShowing = mc.isShowing();
                    if (isShowing) {
                        mc.hide();
                    } else {
                        mc.show();
                    }
                }

                // Climbs the parent chain to the first AODRootView and updates only that one; with
                // no such ancestor the title bar is left alone.
                ViewParent parent = AODThePlatformTextureVideoPlayerFrameView.this.getParent();
                while (parent != null) {
                    if (parent instanceof AODRootView) {
                        // If the controller was showing, the title bar hides with it; otherwise
                        // the bar is displayed, and it is toggled only when there is no
                        // controller.
                        if (isShowing) {
                            ((AODRootView) parent).hideTitleBar();
                        } else {
                            if (mc == null) {
                                ((AODRootView) parent).toggleTitleBar();
                            } else {
                                ((AODRootView) parent).displayTitleBar();
                            }
                        }
                        break;
                    } else {
                        parent = parent.getParent();
                    }
                }
            }
        });

        this.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The animated view is the frame's grandparent, so the frame must have both a
                // parent and a grandparent when long-pressed.
                View listItem = (View) AODThePlatformTextureVideoPlayerFrameView.this.getParent().getParent();
                AnimationSet animationSet = new AnimationSet(false);
                // The context must be an AODActivity, since it is cast to reach the root view's
                // size.
                int rootWidth = ((AODActivity) AODThePlatformTextureVideoPlayerFrameView.this.getContext())
                        .getRootView().getWidth();

                int rootHeight = ((AODActivity) AODThePlatformTextureVideoPlayerFrameView.this.getContext())
                        .getRootView().getHeight();

                // Ratios of the root size to the item's swapped sides. For example, a 1080×1920
                // root and a 1080×607 item give toX about 1.78 and toY about 1.78.
                float toX = (float) rootWidth / listItem.getHeight();
                float toY = (float) rootHeight / listItem.getWidth();

                Log.d("TEST", "root width: " + rootWidth +
                        "  root height: " + rootHeight +
                        "  start width: " + AODThePlatformTextureVideoPlayerFrameView.this.getWidth() +
                        "   start height: " + AODThePlatformTextureVideoPlayerFrameView.this.getHeight() +
                        "  toX: " + toX +
                        "  toY: " + toY);


                // Moves the item 300 px upward in absolute pixels, with no horizontal movement.
                TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.ABSOLUTE, 0.0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                        TranslateAnimation.ABSOLUTE, -300.0f);

                translateAnimation.setDuration(3000);
                animationSet.addAnimation(translateAnimation);


                // fillAfter keeps the item drawn 300 px higher after the 3-second animation ends,
                // while its layout position stays where it was.
                animationSet.setFillAfter(true);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                listItem.startAnimation(animationSet);

                // Returning true consumes the long press, so the tap listener does not also fire
                // on release.
                return true;
            }
        });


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
            // With no connection the result is null, and onPostExecute then logs a failed play.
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
            return con.getHeaderField("Location");
        }

        @Override
        protected void onPostExecute(String location) {
            super.onPostExecute(location);

            try {
                // A null location makes Uri.parse throw before the player is touched, and the
                // catch logs it.
                dataSource = Uri.parse(location);

                mediaPlayer.reset();
                // With no surface yet, onSurfaceTextureAvailable attaches it later, so the player
                // gets an output in either order.
                if (videoSurface != null) {
                    mediaPlayer.setSurface(videoSurface);
                }
                mediaPlayer.setDataSource(location);
                // Prepares without blocking the UI thread, and onPrepared starts playback
                // once the player is ready.
                mediaPlayer.prepareAsync();
                // The state is set only after prepareAsync returns, so a throw above leaves the
                // earlier state in place.
                mCurrentState = STATE_PREPARING;
            } catch (Exception e) {
                Log.d("TEST", "play failed");
            }
        }

    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Listeners are attached in the constructor; only the output surface is set here.
        videoSurface = new Surface(surface);

        try {
            // A failure here is only printed; the Surface stays stored, so the next load attaches
            // it again.
            mediaPlayer.setSurface(videoSurface);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d("TEST", "onSurfaceTexture size changed");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player's Surface is released here, and returning true lets TextureView release
        // the SurfaceTexture.
        mediaPlayer.setSurface(null);
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        // Runs on each new frame drawn into the texture, so a layout pass is requested once per
        // video frame.
        textureView.requestLayout();

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercentage = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion isPlaying returns false, so the controller shows the play state.
        mCurrentState = STATE_PLAYBACK_COMPLETED;

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mCurrentState = STATE_PREPARED;
        // Playback starts as soon as preparation ends, so a load needs no separate start call.
        this.start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d("TEST", "video size changed");
    }

    @Override
    public void start() {
        mCurrentState = STATE_PLAYING;
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mCurrentState = STATE_PAUSED;
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        // Reads the tracked state, not the player, so this is true from start until pause or
        // completion.
        return mCurrentState == STATE_PLAYING;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public boolean canPause() {
        // Pausing and seeking in both directions are always reported as allowed, whatever the
        // stream is.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs become EXACTLY at the offered size, so AT_MOST 720 becomes EXACTLY 720 and
        // the frame fills it.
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
        AODStyleEngine.drawMyBorders(this, canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Returning true sends every touch to this frame's own handlers and none to the texture
        // view. This lets the tap and long-press listeners fire anywhere on the frame.
        return true;
    }


    @Override
    public void setAODData(HashMap<String, Object> data) {
        // Only a String under "releaseUrl" starts a load; anything else is ignored.
        if (data.get("releaseUrl") instanceof String) {
            String videoID = (String) data.get("releaseUrl");
            try {

                // A new task is built for each call, since an AsyncTask instance can be executed
                // only once.
                RedirectURLTask task = new RedirectURLTask();
                task.execute(videoID);
            } catch (Exception e) {
                AlertDialog alertDialog = new AlertDialog.Builder(this.getContext()).create();
                alertDialog.setTitle("Invalid URL");
                alertDialog.setMessage("You've entered an invalid URL");
                alertDialog.setCancelable(true);
                alertDialog.show();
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
        return styleList;
    }

    @Override
    public AODStyle getValidStyle() {
        return AODStyleEngine.getValidStyle(this);
    }

    @Override
    public AODViewState saveAODViewState() {

        // Returns the held state without writing the current playback position into it.
        return additionalViewState;
    }

    @Override
    public void restoreAODViewState(AODViewState viewState) {
        // The given state object replaces the view's own, and its position is copied into
        // currentPosition.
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


    /**
     * Animates a size change by writing interpolated sizes into this frame's measured dimensions
     * on each animation step.
     */
    class ResizeAnimation extends Animation {

        private View mView;

        private float mToHeight;
        private float mToWidth;

        private float mFromHeight;
        private float mFromWidth;

        public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {

            mToHeight = toHeight;
            mToWidth = toWidth;
            mFromHeight = fromHeight;
            mFromWidth = fromWidth;
            mView = v;
            // Each resize runs for 300 ms.
            setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation between the start and end sizes. Going from 100×200 to 300×400
            // at time 0.5 gives width 200 and height 300.
            float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;

            // Sets this frame's measured size directly, then asks the target view for a new layout
            // pass.
            AODThePlatformTextureVideoPlayerFrameView.this.setMeasuredDimension((int)width, (int) height);

            mView.requestLayout();
        }
    }

    @Override
    public void performBubbleAction(View sourceView, View caller, String tag) {
    }
}
