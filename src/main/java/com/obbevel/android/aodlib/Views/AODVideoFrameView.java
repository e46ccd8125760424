/*
 * Plays one video URL either locally in a VideoView or on a remote cast session, and puts a single
 * set of player controls behind the custom media controller overlay. setAODData, replay and
 * onRestoreInstanceState all load media through setVideoUrlViaAODVideoProtocol. That method sets
 * the local URI, then either casts or keeps casting, or starts local playback. Each playback call
 * (start, pause, seekTo, getDuration, getCurrentPosition) looks up the cast manager at call time
 * and sends the call to the remote player while casting, otherwise to the VideoView. The context
 * must be an AODGoogleCastSupportActivity, and setAODData also casts it to AODActivity.
 */
package com.obbevel.android.aodlib.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastManager;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastSupportActivity;
import com.obbevel.android.aodlib.Interfaces.AODVideoProtocol;
import com.obbevel.android.aodlib.Interfaces.AODView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the controller's MediaPlayerControl, so every button in the overlay acts through this
 * view's own playback methods.
 */
public class AODVideoFrameView extends FrameLayout implements AODView, AODBubbleActionChainNode, AODVideoProtocol, AODCustomMediaController.MediaPlayerControl
{
    private static final String LOG_TAG = AODVideoFrameView.class.getSimpleName();

    private VideoView mVideoView;
    private AODCustomMediaController mController;

    private JSONObject mShareInfo;

    private String mUrl;

    /**
     * Set when local playback completes and cleared by start and replay; isComplete reports it.
     */
    private boolean mIsEnd;
    /**
     * Starts true, and onAttachedToWindow only recomputes it when the view sits inside an
     * AODVideoOverlayLayout.
     */
    private boolean mIsFullScreen = true;

    private Handler mMyHandler = new Handler();
    /**
     * Does nothing but reschedule itself every 500 ms while the local or the remote player is
     * playing. The loop therefore ends by itself once neither plays, and start posts it again.
     */
    private Runnable mVideoProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(mVideoView != null && (isPlaying() || isRemotePlayerPlaying()))
            {
                mMyHandler.postDelayed(this, 500);
            }
        }
    };

    private List<AODStyle> mRegisteredStyles  = new ArrayList<>();

    private AODStyle mCurrentStyle;

    private AODStyle.AODShadow mShadow;

    private AODStyle.AODBorder mBorder;

    private AODViewState mViewState = new AODViewState();

    public AODVideoFrameView(Context context)
    {
        super(context);

        // Black shows around the video wherever its aspect ratio leaves the frame uncovered.
        setBackgroundColor(Color.BLACK);

        mVideoView = new VideoView(getContext());
        mController = new AODCustomMediaController(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        mVideoView.setLayoutParams(params);

        // Local completion only; a remote player ending does not pass through this listener.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                mIsEnd = true;

                mController.onMediaEnds();
            }
        });

        addView(mVideoView);
        // FrameLayout draws children in the order they were added, so the controller is drawn over
        // the video.
        addView(mController);

        // Gives the controller this view as its player, so its actions route through the
        // cast-aware methods below.
        mController.setPlayer(this);
    }

    @Override
    public void setAODData(HashMap<String, Object> aodData)
    {
        // instanceof rejects both a missing key and a value of the wrong type, so either is
        // skipped. The share info is read first, so the load below receives it.
        if(aodData.get("share") instanceof JSONObject)
        {
            mShareInfo = (JSONObject)aodData.get("share");
        }

        if(aodData.get("url") instanceof String)
        {
            String url = (String)aodData.get("url");

            // While the root view is restoring, loading is skipped; onRestoreInstanceState reloads
            // the URL and seeks to the saved position instead of starting again at 0.
            if(!((AODActivity)getContext()).getRootView().isRestoring())
            {
                AODMediaInfo mediaInfo = new AODMediaInfo();
                mediaInfo.setVideoUrl(url);
                mediaInfo.setCurrentPosition(0);
                mediaInfo.setIsLive(false);

                setVideoUrlViaAODVideoProtocol(mediaInfo, mShareInfo);
            }
        }
    }

    @Override
    public void setAODStyle(AODStyle aodStyle) { }

    @Override
    public void onModelDataUpdated(HashMap<String, Object> aodData) { }

    @Override
    public AODStyle.AODFrame getAODFrame()
    {
        return null;
    }

    @Override
    public void setAODFrame(AODStyle.AODFrame frame) { }

    @Override
    public int[] getMargin()
    {
        return new int[0];
    }

    @Override
    public void setMargin(int[] margins) { }

    @Override
    public AODStyle.AODShadow getAODShadow()
    {
        return mShadow;
    }

    @Override
    public void setAODShadow(AODStyle.AODShadow shadow)
    {
        mShadow = shadow;
    }

    @Override
    public AODStyle.AODBorder getAODBorder()
    {
        return mBorder;
    }

    @Override
    public void setAODBorder(AODStyle.AODBorder border)
    {
        mBorder = border;
    }

    @Override
    public AODViewState getAODViewState() { return mViewState; }

    /**
     * Returns the live state object itself rather than a copy.
     */
    @Override
    public AODViewState saveAODViewState() { return mViewState; }

    @Override
    public void restoreAODViewState(AODViewState viewState)
    {
        mViewState = viewState;
    }

    @Override
    public void registerStyleToAODView(AODStyle style)
    {
        // Registration goes through AODStyleEngine rather than adding straight to
        // mRegisteredStyles here.
        AODStyleEngine.addStyle(this, style);
    }

    @Override
    public List<AODStyle> getRegisteredAODStyles()
    {
        return mRegisteredStyles;
    }

    @Override
    public void setCurrentStyle(AODStyle aodStyle)
    {
        mCurrentStyle = aodStyle;
    }

    @Override
    public AODStyle getValidStyle()
    {
        return AODStyleEngine.getValidStyle(this);
    }

    @Override
    public AODStyle getCurrentStyle()
    {
        return mCurrentStyle;
    }

    @Override
    public boolean setStylesIfCached()
    {
        return AODStyleEngine.setStylesIfCached(this);
    }

    @Override
    public void resetData() { }

    @Override
    public void disableController()
    {
        // The isEnabled check makes repeated calls do nothing, so the controller is not hidden or
        // shown again.
        if(mController.isEnabled())
        {
            mController.setEnabled(false);
            mController.hideController();
        }
    }

    @Override
    public void enableController()
    {
        if(!mController.isEnabled())
        {
            mController.setEnabled(true);
            mController.showController();
        }
    }

    @Override
    public void cleanUpVideoInstance() { }

    @Override
    public String getDataFormat()
    {
        // Names the aodData key that setAODData reads the video address from.
        return "url";
    }

    @Override
    public void setVideoUrlViaAODVideoProtocol(AODMediaInfo mediaInfoInput, JSONObject shareParams)
    {
        mShareInfo = shareParams;

        // Only the URL is taken from the input; its position and live flag are not used here.
        mUrl = mediaInfoInput.getVideoUrl();
        Uri uri = Uri.parse(mUrl);

        // The local URI is set even when casting, so the VideoView holds the same source if
        // playback returns to the device.
        mVideoView.setVideoURI(uri);

        AODGoogleCastManager manager = AODModelService.getInstance(getContext()).getAODCastManager();

        if(manager != null && manager.isCasting((AODGoogleCastSupportActivity) getContext()))
        {
            // If the remote player already has this URL, nothing is recast, which keeps its
            // playback where it is.
            if(!mUrl.equals(manager.getRemoteMediaURL((AODGoogleCastSupportActivity) getContext())))
            {
                AODMediaInfo info = getMediaInfo();
                // Autoplay is carried over when either player is playing at the moment of the
                // switch; the single | evaluates both checks.
                info.setIsAutoPlay(isPlaying() | isRemotePlayerPlaying());

                manager.castMediaToRemote((AODGoogleCastSupportActivity)getContext(), info);
            }

            // While casting, the local player is paused and the cast cover is shown over it.
            setVideoCasted(true, true);
        }
        else
        {
            // Passing false for the resume flag hides the cover without seeking, because the new
            // source is meant to start at the beginning.
            setVideoCasted(false, false);

            mVideoView.start();
        }

        // Refresh the play/pause icon for the new source
        mController.togglePlayPauseButtonIcon();
    }

    @Override
    public void onClosedCaptionButtonClicked()
    {

    }

    @Override
    public AODMediaInfo getMediaInfo()
    {
        // Duration and position always come from the local VideoView, even while casting. The MIME
        // type, title and description are fixed strings.
        return new AODMediaInfo(mUrl, null, "video/mp4", "Title", "Description", mVideoView.getDuration(), mVideoView.getCurrentPosition(), isPlaying(), false);
    }

    @Override
    public void setVideoCasted(boolean isCasted, boolean shouldResumeAtPosition)
    {
        if(isCasted)
        {
            // Pausing locally leaves only the remote device playing.
            mVideoView.pause();

            mController.setCastCoverVisibility(VISIBLE);
        }
        else
        {
            mController.setCastCoverVisibility(GONE);

            if(shouldResumeAtPosition)
            {
                // seekTo chooses its target by isCasting. Once casting has stopped, this moves the
                // local VideoView to the position the controller last held.
                seekTo(mController.getPosition());
            }
        }
    }

    @Override
    public void performBubbleAction(View myView, View targetView, String key)
    {
        // targetView is ignored; the default bubble action receives this view and a null final
        // argument.
        AODViewUtil.performDefaultBubbleAction(myView, this, key, null);
    }

    @Override
    public void start()
    {
        AODGoogleCastManager manager = AODModelService.getInstance(getContext()).getAODCastManager();

        if(manager != null && isCasting())
        {
            // The remote call gets the controller, while the local branch refreshes the
            // controller's icon itself.
            manager.playRemotePlayer((AODGoogleCastSupportActivity)getContext(), mController);
        }
        else
        {
            mVideoView.start();

            mController.togglePlayPauseButtonIcon();
        }

        // The progress loop is posted in both branches, because its condition also checks the
        // remote player.
        mMyHandler.post(mVideoProgressRunnable);

        mIsEnd = false;
    }

    @Override
    public void pause()
    {
        AODGoogleCastManager manager = AODModelService.getInstance(getContext()).getAODCastManager();

        if(manager != null && isCasting())
        {
            manager.pauseRemotePlayer((AODGoogleCastSupportActivity)getContext(), mController);
        }
        else
        {
            mVideoView.pause();

            mController.togglePlayPauseButtonIcon();
        }
    }

    @Override
    public int getDuration()
    {
        AODGoogleCastManager manager = AODModelService.getInstance(getContext()).getAODCastManager();

        // The same isCasting test as start and pause, so the controller reads time from whichever
        // player it is driving.
        return manager != null && isCasting()
                ?
                    manager.getRemotePlayerDuration((AODGoogleCastSupportActivity)getContext())
                :
                    mVideoView.getDuration();
    }

    @Override
    public int getCurrentPosition()
    {
        AODGoogleCastManager manager = AODModelService.getInstance(getContext()).getAODCastManager();

        return manager != null && isCasting()
                ?
                    manager.getRemotePlayerCurrentPosition((AODGoogleCastSupportActivity)getContext())
                :
                    mVideoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos)
    {
        AODGoogleCastManager manager = AODModelService.getInstance(getContext()).getAODCastManager();

        if(manager != null && isCasting())
        {
            manager.seekToOnRemotePlayer((AODGoogleCastSupportActivity)getContext(), pos);
        }
        else
        {
            mVideoView.seekTo(pos);
        }
    }

    @Override
    public void replay()
    {
        AODMediaInfo mediaInfo = new AODMediaInfo();
        mediaInfo.setVideoUrl(mUrl);
        mediaInfo.setCurrentPosition(0);
        mediaInfo.setIsLive(false);

        AODGoogleCastManager manager = AODModelService.getInstance(getContext()).getAODCastManager();
        // Checked before reloading, because reloading recasts only when the URLs differ. Example:
        // remote URL equals mUrl, so no recast happens and the remote player would stay at its
        // end, so it is sought to 0 and started. With different URLs the recast replaces the media
        // instead.
        boolean isSameRemoteUrl = manager != null && isCasting() && mUrl != null
                && mUrl.equals(manager.getRemoteMediaURL((AODGoogleCastSupportActivity) getContext()));

        setVideoUrlViaAODVideoProtocol(mediaInfo, mShareInfo);

        // With no recast, the remote player is restarted from the beginning here.
        if(isSameRemoteUrl)
        {
            seekTo(0);
            start();
        }

        mIsEnd = false;
    }

    @Override
    public boolean isPlaying()
    {
        return mVideoView.isPlaying();
    }

    @Override
    public boolean isRemotePlayerPlaying()
    {
        AODGoogleCastManager manager = AODModelService.getInstance(getContext()).getAODCastManager();

        return manager != null && manager.isRemotePlayerPlaying((AODGoogleCastSupportActivity) getContext());
    }

    @Override
    public boolean isCasting()
    {
        AODGoogleCastManager manager = AODModelService.getInstance(getContext()).getAODCastManager();

        return manager != null && manager.isCasting((AODGoogleCastSupportActivity) getContext());
    }

    @Override
    public int getBufferPercentage()
    {
        // Buffering is not tracked for the remote player, so 0 is reported while casting.
        return isCasting() ? 0 : mVideoView.getBufferPercentage();
    }

    @Override
    public void onMediaEnds()
    {

    }

    @Override
    public JSONObject getShareInfo()
    {
        return mShareInfo;
    }

    @Override
    public boolean isClipAd()
    {
        return false;
    }

    @Override
    public boolean isLive()
    {
        return false;
    }

    @Override
    public boolean isComplete()
    {
        return mIsEnd;
    }

    @Override
    public boolean canPause()
    {
        return mVideoView.canPause();
    }

    @Override
    public boolean canSeekBackward()
    {
        return mVideoView.canSeekBackward();
    }

    @Override
    public boolean canSeekForward()
    {
        return mVideoView.canSeekForward();
    }

    @Override
    public boolean isFullScreen()
    {
        return mIsFullScreen;
    }

    @Override
    public void toggleFullScreen() { }

    @Override
    public void setFullScreen(boolean isFullscreen)
    {
        mIsFullScreen = isFullscreen;

        mController.toggleFullScreenIcon();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Inside an overlay layout, full-screen follows orientation: landscape is true and
        // portrait is false.
        if(AODViewUtil.findOuterViewBasedOnType(AODVideoOverlayLayout.class, this) != null)
        {
            setFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Keeps the sizes the parent offers but makes both specs EXACTLY, so the frame always
        // fills them. Under an UNSPECIFIED spec that size may be 0.
        int absoluteWidthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        int absoluteHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);

        super.onMeasure(absoluteWidthSpec, absoluteHeightSpec);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Borders are drawn before super.onDraw, beneath anything the frame draws after them.
        AODStyleEngine.drawMyBorders(this, canvas);

        super.onDraw(canvas);
    }

    @Override
    public void setId(int id)
    {
        // Gives the activity this view's id, so cast handling in the activity can find this view.
        super.setId(id);

        ((AODGoogleCastSupportActivity)getContext()).setCastVideoViewID(id);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        // The keys written here must match the ones read in onRestoreInstanceState. The super
        // state is wrapped inside this bundle.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("currentPosition", mVideoView.getCurrentPosition());
        bundle.putString("url", mUrl);
        // JSONObject is not Parcelable, so the share info is stored as its string form and parsed
        // again on restore.
        bundle.putString("shareInfo", mShareInfo != null ? mShareInfo.toString() : null);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if(state instanceof Bundle)
        {
            Bundle bundle = (Bundle)state;

            mUrl = bundle.getString("url");

            String shareInfo = bundle.getString("shareInfo");

            if(shareInfo != null)
            {
                try
                {
                    mShareInfo = new JSONObject(shareInfo);
                }
                catch (JSONException e)
                {
                    // If parsing fails, the error is logged and mShareInfo keeps whatever value it
                    // had before.
                    Log.e(LOG_TAG, "share info for video not restored correctly", e);
                }
            }

            if(mUrl != null)
            {
                AODMediaInfo mediaInfo = new AODMediaInfo();
                mediaInfo.setVideoUrl(mUrl);
                mediaInfo.setCurrentPosition(0);
                mediaInfo.setIsLive(false);

                // The media info carries position 0, so the saved position is applied by the seek
                // that follows.
                setVideoUrlViaAODVideoProtocol(mediaInfo, mShareInfo);

                // This always seeks the local VideoView, even when the load above found a cast
                // session.
                mVideoView.seekTo(bundle.getInt("currentPosition"));
            }

            // The wrapped super state is unwrapped before being passed up. A state that is not a
            // Bundle is passed through unchanged.
            state = bundle.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }
}
