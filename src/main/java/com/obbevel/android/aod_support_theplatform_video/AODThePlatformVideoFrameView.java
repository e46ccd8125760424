/*
 * Hosts a release-URL video player inside a RelativeLayout, with a full-size custom media
 * controller laid over it, and sends playback either to the local player or to a cast device.
 * Playback begins in setVideoUrlViaAODVideoProtocol, which is reached from setAODData, replay or
 * state restore. Player events then update the controller, ad tick marks and caption tracks, log
 * metrics, and start a 250 ms progress poll that detects completion. Transport calls such as
 * start, pause, seekTo and the position queries check isCasting first and use the cast manager
 * when it is true. Activity pause, resume and destroy callbacks are forwarded to the player
 * lifecycle, and cleanUpVideoInstance releases the player for good.
 */
package com.obbevel.android.aod_support_theplatform_video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.request.StringRequest;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODApplication;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODStyleEngine;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Helpers.AODStyle;
import com.obbevel.android.aodlib.Helpers.AODViewState;
import com.obbevel.android.aodlib.Interfaces.AODActivityCleanUpImpl;
import com.obbevel.android.aodlib.Interfaces.AODActivityOnResumeListener;
import com.obbevel.android.aodlib.Interfaces.AODBubbleActionChainNode;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastManager;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastSupportActivity;
import com.obbevel.android.aodlib.Interfaces.AODSupportResumable;
import com.obbevel.android.aodlib.Interfaces.AODVideoProtocol;
import com.obbevel.android.aodlib.Interfaces.AODView;
import com.obbevel.android.aodlib.Views.AODCustomMediaController;
import com.obbevel.android.aodlib.Views.AODVideoOverlayLayout;
import com.calbeto.adk.Player;
import com.calbeto.adk.PlayerError;
import com.calbeto.adk.player.event.api.data.MediaEndEvent;
import com.calbeto.adk.player.event.api.data.MediaLoadStartEvent;
import com.calbeto.adk.player.event.api.data.MediaPlayingEvent;
import com.calbeto.adk.player.event.api.data.MediaStartEvent;
import com.calbeto.adk.player.event.api.data.PlayerEventListener;
import com.calbeto.adk.player.event.api.data.ReleaseEndEvent;
import com.calbeto.adk.player.event.api.data.ReleaseStartEvent;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.TextTrack;
import com.calbeto.util.log.debug.Debug;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AODThePlatformVideoFrameView extends RelativeLayout implements
    AODView, AODBubbleActionChainNode, AODSupportResumable,
    AODActivityCleanUpImpl, AODCustomMediaController.MediaPlayerControl, AODVideoProtocol,
    AODActivityOnResumeListener {

  private static final String PLAYER_ID = "ThePlatformVideoView";
  private static final String PLAYER_NAME = "AOD ThePlatform Video Player";
  private static final String LOG_TAG = AODThePlatformVideoFrameView.class.getSimpleName();
  /**
   * Static, so the tablet override in the constructor changes the value for every instance of this
   * view, not just the one being built.
   */
  private static int VIDEO_HEIGHT = AODStyleEngine.dpToPixel(250);
  private String mMediaName = "";
  private String mMediaDescription = "";
  private AODCustomMediaController mController;
  /**
   * Starts as true; onAttachedToWindow and setFullScreen overwrite it, the first only when the
   * view sits inside an AODVideoOverlayLayout.
   */
  private boolean mIsFullScreen = true;
  private JSONObject mShareInfo;
  /**
   * Last whole-number percentage seen in MediaPlayingEvent. It starts at -1 so that the first 0%
   * report counts as a change and fires the "start" milestone.
   */
  private int mLastPercentageValue = -1;
  /**
   * Seek target for the next load, in the player's position units. -1 means none given. -2 is
   * sticky: once a seek has run, every later load keeps -2 and skips seeking.
   */
  private int mStartTime = -1;
  private boolean mIsAdClip;
  private boolean mIsLive;
  private boolean mIsComplete;
  private Handler mMyHandler = new Handler();
  private AODVideoProtocol.AODMediaInfo mMediaInfo = new AODVideoProtocol.AODMediaInfo();
  /**
   * Polls every 250 ms while a non-ad clip plays and calls onMediaComplete once. Example: with
   * duration 60000 and position 59600, 400 is under 500, so completion fires and the poll is not
   * rescheduled.
   */
  private Runnable mVideoProgressRunnable = new Runnable() {
    @Override
    public void run() {

      boolean done = false;

      if(mPlayer != null) {

        // getDuration is 0 before the length is known, so the duration > 0 check keeps a fresh
        // clip from counting as finished at position 0.
        if (getDuration() > 0 && getDuration() - getCurrentPosition() < 500) {

          done = true;
          onMediaComplete();

        }

        // Rescheduling only while unfinished keeps the loop self-terminating. MediaEndEvent also
        // removes it, in case the clip ends without passing the 500 ms window.
        if(!done) {

          mMyHandler.postDelayed(this, 250);

        }

      }

    }
  };
  /**
   * Posted 5000 ms after each load starts and removed by MediaStartEvent, so the toast and
   * analytics event appear only when a clip hasn't started within 5 seconds.
   */
  private Runnable mVideoPoorInternetConnectionErrorTimer = new Runnable() {
    @Override
    public void run() {
      Toast.makeText(AODThePlatformVideoFrameView.this.getContext(), "Poor internet connection, playback will continue once connection improves.", Toast.LENGTH_LONG).show();
      AODModelService.getInstance(getContext()).getMetricsManager().logFirebaseAnalyticsEvent("poor_network_connection", new Bundle());
    }
  };
  private Player mPlayer;
  private String mContentID;

  private String mUrl;
  /**
   * Caption tracks of the current non-ad clip. setTextTracks turns null into an empty array, so
   * after the first clip starts this is never null.
   */
  private TextTrack[] mTextTracks;

  /**
   * Aggregate play position from the latest MediaPlayingEvent. onSaveInstanceState saves it, so a
   * restore resumes near where playback was.
   */
  private long mPositionForRestore;

  /**
   * Wires the player to this view and adds the controller as a child. It registers listeners for
   * the release and clip lifecycle events and for errors. The context must be an AODActivity,
   * since the first statement casts it unconditionally.
   */
  public AODThePlatformVideoFrameView(Context context) {
    super(context);
    ((AODActivity)context).addOnActivityResumeListener(LOG_TAG, this);
    if(this.getResources().getBoolean(R.bool.isTablet))
      VIDEO_HEIGHT = AODStyleEngine.dpToPixel(400);
    if (context instanceof AODActivity) {
      ((AODActivity) context).addToCleanUpStorage(this);
    }
    setBackgroundColor(Color.BLACK);
    mRegisteredStyles = new ArrayList<>();
    mViewState = new AODViewState();

    // The player is created with this layout as its host. All later control goes through
    // asMediaPlayerControl, getLifecycle and the event dispatcher.
    mPlayer = new Player(this);
    mController = new AODCustomMediaController(getContext());
    addView(mController);
    mController.setPlayer(this);

    // Runs at the start of each release (a playlist of content and ad clips). It clears the
    // completion flag, marks each ad's start time on the seek bar, and hides the spinner shown by
    // setVideoUrlViaAODVideoProtocol.
    mPlayer.asEventDispatcher().addEventListener(ReleaseStartEvent.getType(), new PlayerEventListener<ReleaseStartEvent>() {
      @Override
      public void onPlayerEvent(ReleaseStartEvent releaseStartEvent) {
        mIsComplete = false;
        List<Clip> playlist = releaseStartEvent.getPlaylist().getClips();
        List<Integer> adPositions = new ArrayList<Integer>();

        if (playlist != null) {
          for (Clip c : playlist) {
            if (c.isAd()) {
              adPositions.add(c.getStartTime());
            }
          }
          mController.setSeekBarTickMarks(adPositions);
        }

        mController.setLoadingSpinnerVisibility(View.INVISIBLE);

      }
    });

    // Only the first clip of a release (index 0) logs the prepare metric and adds the content to
    // the user's history, so ads or later clips in the same release don't count again.
    mPlayer.asEventDispatcher().addEventListener(MediaLoadStartEvent.getType(), new PlayerEventListener<MediaLoadStartEvent>() {
      @Override
      public void onPlayerEvent(MediaLoadStartEvent event) {

        if (event.getClip().getClipIndex() == 0) {

          HashMap<String, Object> customData = new HashMap<>();
          customData.put("omniture_media_name", mMediaName);
          // Clip length is divided by 1000.0 so the metric gets seconds, e.g. 90500 becomes 90.5.
          customData.put("omniture_media_length", event.getClip().getLength() / 1000.0);
          customData.put("omniture_player_name", PLAYER_NAME);
          customData.put("omniture_player_id", PLAYER_ID);

          AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnPrepare(customData);

          AODViewUtil.performUserProfileAction((Activity)getContext(), mContentID, "history", 1);

        }
      }
    });

    // The event may arrive off the main thread, so all view and handler work is moved to the UI
    // thread with runOnUiThread.
    mPlayer.asEventDispatcher().addEventListener(MediaStartEvent.getType(), new PlayerEventListener<MediaStartEvent>() {
      @Override
      public void onPlayerEvent(final MediaStartEvent event) {

        ((Activity) getContext()).runOnUiThread(new Runnable() {
          @Override
          public void run() {

            // Playback has begun, so the pending poor-connection warning from the load is
            // cancelled.
            mMyHandler.removeCallbacks(mVideoPoorInternetConnectionErrorTimer);

            // While casting, the local player is kept paused so that only the remote device plays.
            if (isCasting()) {
              mPlayer.asMediaPlayerControl().pause();
            }

            if (event.getClip().isAd()) {

              mIsAdClip = true;

            } else {

              mIsAdClip = false;

            }

            // Ads get neither caption tracks nor the completion poll, so an ad clip ending never
            // marks the content complete.
            if (!event.getClip().isAd()) {
              setTextTracks(event.getClip().getAvailableTextTracks());
              mMyHandler.post(mVideoProgressRunnable);
            }

            // Keeps mMediaInfo in step with the clip now playing.
            mMediaInfo.setVideoUrl(event.getClip().getURL());
            mMediaInfo.setContentType(event.getClip().getStreamType());
            mMediaInfo.setMediaTitle(mMediaName);
            mMediaInfo.setMediaDescription(mMediaDescription);
            mMediaInfo.setDuration(event.getClip().getLength());

            mController.togglePlayPauseButtonIcon();

            // Only the first clip shows the controller and logs the started metric, at offset 0.0
            // seconds.
            if (event.getClip().getClipIndex() == 0) {
              mController.showController();
              HashMap<String, Object> customData = new HashMap<>();
              customData.put("omniture_media_name", mMediaName);
              customData.put("omniture_media_offset", 0.0);
              customData.put("omniture_player_id", PLAYER_ID);
              AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnStartedEvent(customData);
            }

          }
        });

      }
    });

    // Fires repeatedly during playback. Each report saves the restore position and turns percent
    // progress into milestone tracking.
    mPlayer.asEventDispatcher().addEventListener(MediaPlayingEvent.getType(), new PlayerEventListener<MediaPlayingEvent>() {
      @Override
      public void onPlayerEvent(MediaPlayingEvent mediaPlayingEvent) {

        mPositionForRestore = mediaPlayingEvent.getTimeInfo().getCurrentTimeAggregate();
        int currentPercentage = mediaPlayingEvent.getTimeInfo().getPercentCompleteAggregate();

        // Skipping unchanged values keeps a milestone from being sent twice while the percentage
        // holds at, for example, 25.
        if (currentPercentage != mLastPercentageValue) {

          // Only 0, 25, 50, 75 and 95 are sent from here; 100 comes from onMediaComplete instead.
          // A percentage jumped over by a seek is never reported.
          if (currentPercentage == 0 || currentPercentage == 25 || currentPercentage == 50 || currentPercentage == 75 || currentPercentage == 95) {

            trackBSPVideo(currentPercentage);

          }

          mLastPercentageValue = currentPercentage;

        }
      }
    });

    // Stops the progress poll and clears the ad flag at the end of each clip, so the next clip
    // starts from a known state.
    mPlayer.asEventDispatcher().addEventListener(MediaEndEvent.getType(), new PlayerEventListener<MediaEndEvent>() {
      @Override
      public void onPlayerEvent(MediaEndEvent mediaEndEvent) {

        mMyHandler.removeCallbacks(mVideoProgressRunnable);
        mIsAdClip = false;

      }
    });

    // At the end of the whole release the controller is told, and stop and close metrics are
    // logged with the current offset in seconds.
    mPlayer.asEventDispatcher().addEventListener(ReleaseEndEvent.getType(), new PlayerEventListener<ReleaseEndEvent>() {
      @Override
      public void onPlayerEvent(ReleaseEndEvent releaseEndEvent) {
        AODThePlatformVideoFrameView.this.mController.onMediaEnds();

        HashMap<String, Object> customData = new HashMap<>();
        customData.put("omniture_media_name", mMediaName);
        customData.put("omniture_media_offset", getCurrentPosition()/1000.0);
        customData.put("omniture_player_id", PLAYER_ID );
        AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnStoppedEvent(customData);
        AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnClose(customData);
      }
    });

    // Errors are logged, reported as a "playback_error" analytics event with the clip title and
    // any message, and shown to the user as a toast. Playback is not retried here.
    mPlayer.addErrorListener(new Player.ErrorListener() {
      @Override
      public void onError(PlayerError playerError) {
        Debug.get().error("got player error. type: " + playerError.getPlayerErrorType() + ", extra code: " + playerError.getPlayerExtraCode());

        Bundle params = new Bundle();
        params.putString("clipTitle", mMediaName);

        if (playerError.getMessage() != null) {
          Debug.get().error(playerError.getMessage());
          params.putString("message", playerError.getMessage());
        }

        AODModelService.getInstance(getContext()).getMetricsManager().logFirebaseAnalyticsEvent("playback_error", params);
        Toast.makeText(getContext(), "Playback Error: please try again later.", Toast.LENGTH_LONG).show();
      }
    });

  }

  /**
   * Reads loose keys from the data map, checking each type so a missing or wrongly typed key
   * leaves its default. It loads only when "releaseUrl" is a String.
   */
  @Override
  public void setAODData(HashMap<String, Object> data) {
    if (data.get("share") instanceof JSONObject) {
      mShareInfo = (JSONObject) data.get("share");
    }
    int startTime = -1;
    boolean isLive = false;
    String contentID = null;

    if (data.get("seekTime") instanceof String) {
      // "seekTime" must be a decimal integer string, since Integer.parseInt throws
      // NumberFormatException on anything else.
      startTime = Integer.parseInt((String) data.get("seekTime"));
    }
    if (data.get("isLive") instanceof Boolean) {
      isLive = (Boolean) data.get("isLive");
    }
    if (data.get("contentId") instanceof String) {
      contentID = (String) data.get("contentId");
    }

    if (data.get("releaseUrl") instanceof String) {
      String newUrl = (String) data.get("releaseUrl");
      // While the root view is restoring, loading is left to onRestoreInstanceState, which starts
      // from the saved bundle.
      if (!((AODActivity) getContext()).getRootView().isRestoring()) {
        AODVideoProtocol.AODMediaInfo mediaInfo = new AODVideoProtocol.AODMediaInfo();
        mediaInfo.setVideoUrl(newUrl);
        mediaInfo.setContentID(contentID);
        mediaInfo.setCurrentPosition(startTime);
        mediaInfo.setIsLive(isLive);
        setVideoUrlViaAODVideoProtocol(mediaInfo, mShareInfo);
      }
    }
  }

  /**
   * Applies the style to this AODView; only the closed captions setting is used.
   *
   * @param curStyle The style this AODProtocol will assume
   */
  @Override
  public void setAODStyle(AODStyle curStyle) {
    // Captions can only be switched off here. A style without the flag leaves the controller's
    // current setting unchanged.
    if (curStyle.isClosedCaptionsDisabled() && mController != null) {
      mController.setClosedCaptionsDisabled(true);
    }
  }

  @Override
  public void onModelDataUpdated(HashMap<String, Object> data) {

  }

  /**
   * Frame and margin are not kept. The getter returns null and an empty array, and the setters
   * ignore their input.
   */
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

  private AODStyle.AODShadow mShadow;

  @Override
  public AODStyle.AODShadow getAODShadow() {
    return mShadow;
  }

  @Override
  public void setAODShadow(AODStyle.AODShadow shadow) {
    mShadow = shadow;
  }

  private AODStyle.AODBorder mBorder;

  @Override
  public AODStyle.AODBorder getAODBorder() {
    return mBorder;
  }

  @Override
  public void setAODBorder(AODStyle.AODBorder border) {
    mBorder = border;
  }

  /**
   * Returns the ViewState of this AODView.
   *
   * @return The ViewState of the associated AODView.
   */
  @Override
  public AODViewState getAODViewState() {
    return mViewState;
  }

  /**
   * Pauses the player lifecycle before handing back the view state, so saving also stops playback.
   */
  @Override
  public AODViewState saveAODViewState() {

    mPlayer.getLifecycle().onPause();

    return mViewState;
  }

  /**
   * Restores this AODView to a previously saved ViewState.
   *
   * @param viewState The ViewState to restore this AODView to.
   */
  @Override
  public void restoreAODViewState(AODViewState viewState) {
    mViewState = viewState;
  }

  /**
   * Exposed as-is by getRegisteredAODStyles. registerStyleToAODView hands styles to AODStyleEngine
   * and does not write this list in the shown code.
   */
  private List<AODStyle> mRegisteredStyles;

  @Override
  public void registerStyleToAODView(AODStyle style) {
    AODStyleEngine.addStyle(this, style);
  }

  /**
   * @return The list of all registered styles to this view.
   */
  @Override
  public List<AODStyle> getRegisteredAODStyles() {
    return mRegisteredStyles;
  }


  /**
   * @return A valid style from the registered styles.
   */
  @Override
  public AODStyle getValidStyle() {
    return AODStyleEngine.getValidStyle(this);
  }

  private AODStyle mCurrentStyle;

  @Override
  public AODStyle getCurrentStyle() {
    return mCurrentStyle;
  }

  @Override
  public void setCurrentStyle(AODStyle style) {
    mCurrentStyle = style;
  }


  @Override
  public boolean setStylesIfCached() {
    return AODStyleEngine.setStylesIfCached(this);
  }

  /**
   * This view keeps no data to reset.
   */
  @Override
  public void resetData() {

  }

  /**
   * Guarded by isEnabled, so repeated calls don't hide or show the controller again.
   * enableController does the same in reverse.
   */
  @Override
  public void disableController() {
    if (mController != null && mController.isEnabled()) {
      mController.setEnabled(false);
      mController.hideController();
    }
  }

  @Override
  public void enableController() {
    if (mController != null && !mController.isEnabled()) {
      mController.setEnabled(true);
      mController.showController();
    }
  }

  private AODViewState mViewState;

  /**
   * Central load path: stores the media fields, starts the release URL, arms the 5 s
   * poor-connection timer, seeks if a start time was given, and then either pushes the content to
   * the cast device or starts local playback.
   */
  @Override
  public void setVideoUrlViaAODVideoProtocol(AODMediaInfo mediaInfo, JSONObject shareInfo) {

    this.mShareInfo = shareInfo;
    mUrl = mediaInfo.getVideoUrl();
    mContentID = mediaInfo.getContentID();
    mMediaName = mediaInfo.getMediaTitle();
    mMediaDescription = mediaInfo.getMediaDescription();
    // Once mStartTime is -2 it stays -2. Example: a first load at 30000 seeks and sets -2, so a
    // later load with position 12000 does not seek.
    mStartTime = mStartTime == -2 ? -2 : mediaInfo.getCurrentPosition();
    mIsLive = mediaInfo.getIsLive();
    mController.setLoadingSpinnerVisibility(View.VISIBLE);

    try {

      // new URL throws MalformedURLException on a bad string, and the catch below turns that, or a
      // failure from playReleaseUrl, into an "Invalid URL" dialog.
      URL url = new URL(mUrl);
      mPlayer.playReleaseUrl(url);

      // Removing before posting keeps only one pending warning when loads come in quick
      // succession.
      mMyHandler.removeCallbacks(mVideoPoorInternetConnectionErrorTimer);
      mMyHandler.postDelayed(mVideoPoorInternetConnectionErrorTimer, 5000);

    } catch(Exception e) {

      AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
      alertDialog.setTitle("Invalid URL");
      alertDialog.setMessage("You've entered an invalid URL");
      alertDialog.setCancelable(true);
      alertDialog.show();

    }

    // Values of 0 or below, -1 and -2 included, skip the seek. This is the only place where the
    // sticky -2 is set.
    if (mStartTime > 0) {

      seekTo(mStartTime);
      mStartTime = -2;

    }

    // The mUrl != null check matters because updateNewContentToCastingDevice calls mUrl.equals.
    if (isCasting() && mUrl != null) {

      updateNewContentToCastingDevice();
      mController.setLoadingSpinnerVisibility(View.INVISIBLE);

    } else {

      // Not casting: the cast cover is hidden without a position seek, and the local player
      // starts.
      setVideoCasted(false, false);
      if(mPlayer != null && mPlayer.asMediaPlayerControl() != null)
        mPlayer.asMediaPlayerControl().start();

    }
  }

  @Override
  public String getDataFormat() { return "releaseUrl"; }

  /**
   * Builds a single-choice language dialog with "Off" at index 0 and one row per track after it.
   * Nothing appears before the first non-ad clip has supplied tracks.
   */
  @Override
  public void onClosedCaptionButtonClicked() {

    if (mTextTracks != null) {

      AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
      builderSingle.setTitle("Select Language:");
      final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_singlechoice);
      arrayAdapter.add("Off");
      for (TextTrack track : mTextTracks) {
        arrayAdapter.add(track.getName());
      }

      builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The adapter index is shifted by one, so "Off" passes -1 and the first track passes 0.
          if(mPlayer != null && mPlayer.getTextTracksClient() != null)
            mPlayer.getTextTracksClient().setTextTrackByIndex(which - 1);
        }
      });

      builderSingle.show();
    }
  }

  /**
   * True pauses local playback, shows the cast cover and locks the activity to portrait. False
   * hides the cover, can seek to the controller's position, and keeps the screen on if local
   * playback is running.
   */
  @Override
  public void setVideoCasted(boolean iscasted, boolean keepPosition) {

    if (iscasted) {
      if(mPlayer != null && mPlayer.asMediaPlayerControl() != null)
        mPlayer.asMediaPlayerControl().pause();

      mController.setCastCoverVisibility(View.VISIBLE);
      ((AODActivity) getContext()).requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    } else {

      mController.setCastCoverVisibility(View.GONE);
      if(keepPosition) {
        seekTo (mController.getPosition());
      }

      if (isPlaying()) {
        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  @Override
  public AODVideoProtocol.AODMediaInfo getMediaInfo() {
    // Content type is fixed to the HLS MIME type whatever stream the clip reports. Position falls
    // back to 0 when there is no media player control.
    return new AODVideoProtocol.AODMediaInfo(mUrl, mContentID, "application/x-mpegURL", mMediaName,
            mMediaDescription, mPlayer.asMediaPlayerControl().getDuration(), mPlayer.asMediaPlayerControl() == null ? 0 : mPlayer.asMediaPlayerControl().getCurrentPosition(), this.isPlaying(), mIsLive);
  }

  /**
   * Stop and close metrics are logged only if something has played, which is judged by local
   * playing, remote playing or a position past 0. Then the player is paused, destroyed and dropped
   * together with the controller.
   */
  @Override
  public void cleanUpVideoInstance() {
    mMyHandler.removeCallbacks(mVideoPoorInternetConnectionErrorTimer);
    if (isPlaying() || isRemotePlayerPlaying() || getCurrentPosition() > 0) {

      HashMap<String, Object> customData = new HashMap<>();
      customData.put("omniture_media_name", mMediaName);
      customData.put("omniture_media_offset", 0.0);
      customData.put("omniture_player_id", PLAYER_ID);
      AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnStoppedEvent(customData);
      AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnClose(customData);

    }

    if (mPlayer != null) {
      mPlayer.getLifecycle().onPause();
      mPlayer.getLifecycle().destroy();
    }
    // Clearing mPlayer makes the null-guarded query methods (isPlaying, getDuration, canPause and
    // so on) return their defaults afterwards.
    mPlayer = null;
    mController = null;
  }

  @Override
  public void performBubbleAction(View sourceView, View caller, String actionName) {
    AODViewUtil.performDefaultBubbleAction(sourceView, this, actionName, null);
  }

  @Override
  public void resume() {

    mPlayer.getLifecycle().onResume();

  }

  /**
   * Local playback is paused only when the cast device isn't playing, so leaving the activity
   * doesn't stop a cast session. The close metric is logged on every pause.
   */
  @Override
  public void onActivityPause() {

    if (isPlaying() && !isRemotePlayerPlaying()) {

      pause();

    }

    if(mPlayer != null) {
      mPlayer.getLifecycle().onPause();
    }

    HashMap<String, Object> customData = new HashMap<>();
    customData.put("omniture_media_name", mMediaName);
    customData.put("omniture_player_id", PLAYER_ID);
    AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnClose(customData);
  }

  @Override
  public void onActivityDestroy() {
    if (mPlayer != null) {
      mPlayer.getLifecycle().destroy();
    }
    mPlayer = null;
  }

  /**
   * Casting sends play to the remote player. Otherwise the local player starts, the icon flips and
   * the screen is kept on. The started metric is logged in both cases.
   */
  @Override
  public void start() {

    AODGoogleCastManager aodCastManager = AODModelService.getInstance(getContext()).getAODCastManager();

    if (aodCastManager != null && isCasting()) {

      aodCastManager.playRemotePlayer((AODGoogleCastSupportActivity) getContext(), mController);

    } else {

      if(mPlayer != null && mPlayer.asMediaPlayerControl() != null) {
        mPlayer.asMediaPlayerControl().start();
        mController.togglePlayPauseButtonIcon();

        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

    }

    // Cleared so that a start after completion makes isComplete false again.
    mIsComplete = false;

    HashMap<String, Object> customData = new HashMap<>();
    customData.put("omniture_media_name", mMediaName);
    // Offsets are logged in seconds, e.g. a position of 12500 becomes 12.5.
    customData.put("omniture_media_offset", getCurrentPosition() / 1000.0);
    customData.put("omniture_player_id", PLAYER_ID);
    AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnStartedEvent(customData);
  }

  /**
   * Mirrors start: remote pause while casting, otherwise local pause and the keep-screen-on flag
   * is released. The paused metric is logged either way.
   */
  @Override
  public void pause() {

    AODGoogleCastManager aodCastManager = AODModelService.getInstance(getContext()).getAODCastManager();

    if (aodCastManager != null && isCasting()) {
      aodCastManager.pauseRemotePlayer((AODGoogleCastSupportActivity) getContext(), mController);
    } else {

      if(mPlayer != null && mPlayer.asMediaPlayerControl() != null) {

        mPlayer.asMediaPlayerControl().pause();
        mController.togglePlayPauseButtonIcon();

        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }

    HashMap<String, Object> customData = new HashMap<>();
    customData.put("omniture_media_name", mMediaName);
    customData.put("omniture_media_offset", getCurrentPosition() / 1000.0);
    customData.put("omniture_player_id", PLAYER_ID);
    AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnPausedEvent(customData);
  }

  /**
   * Duration comes from the cast device while casting and from the local player otherwise. It is 0
   * when there is no player, which the progress poll treats as "unknown".
   */
  @Override
  public int getDuration() {
    AODGoogleCastManager aodCastManager = AODModelService.getInstance(getContext()).getAODCastManager();
    int length = 0;

    if (aodCastManager != null && isCasting()) {

      length = aodCastManager.getRemotePlayerDuration((AODGoogleCastSupportActivity) getContext());

    } else {
      if(mPlayer != null && mPlayer.asMediaPlayerControl() != null) {

        length = mPlayer.asMediaPlayerControl().getDuration();

      }
    }

    return length;
  }

  /**
   * Same routing as getDuration. Both are used by the progress poll, so while casting, completion
   * is judged from the remote position.
   */
  @Override
  public int getCurrentPosition() {
    AODGoogleCastManager aodCastManager = AODModelService.getInstance(getContext()).getAODCastManager();
    int currentPosition = 0;

    if (aodCastManager != null && isCasting()) {

      currentPosition = aodCastManager.getRemotePlayerCurrentPosition((AODGoogleCastSupportActivity) getContext());

    } else {

      if(mPlayer != null && mPlayer.asMediaPlayerControl() != null) {

        currentPosition = mPlayer.asMediaPlayerControl().getCurrentPosition();


      }
    }
    return currentPosition;
  }

  /**
   * Seeks on the cast device while casting, otherwise on the local player. With no player the call
   * does nothing.
   */
  @Override
  public void seekTo(int pos) {
    AODGoogleCastManager aodCastManager = AODModelService.getInstance(getContext()).getAODCastManager();

    if (aodCastManager != null && isCasting()) {

      aodCastManager.seekToOnRemotePlayer((AODGoogleCastSupportActivity) getContext(), pos);

    } else {
      if(mPlayer != null && mPlayer.asMediaPlayerControl () != null) {

        mPlayer.asMediaPlayerControl().seekTo(pos);

      }
    }
  }

  /**
   * Inside an AODVideoOverlayLayout the playlist owns replay. Otherwise the same URL is reloaded
   * with position -2, which leaves mStartTime at -2 so no seek runs and playback starts from the
   * beginning.
   */
  @Override
  public void replay() {

    View playlist = AODViewUtil.findOuterViewBasedOnType(AODVideoOverlayLayout.class, this);
    if (playlist != null) {
      ((AODVideoOverlayLayout) playlist).replayPlaylist();
    } else {
      AODMediaInfo mediaInfo = new AODMediaInfo();
      mediaInfo.setVideoUrl(mUrl);
      mediaInfo.setContentID(mContentID);
      mediaInfo.setCurrentPosition(-2);
      mediaInfo.setIsLive(mIsLive);
      setVideoUrlViaAODVideoProtocol(mediaInfo, mShareInfo);
      mIsComplete = false;
    }

  }

  @Override
  public boolean isPlaying() {
    return mPlayer != null && mPlayer.asMediaPlayerControl() != null && mPlayer.asMediaPlayerControl().isPlaying();
  }

  /**
   * Both remote checks need a cast manager, and they cast the context to
   * AODGoogleCastSupportActivity.
   */
  @Override
  public boolean isRemotePlayerPlaying() {
    AODGoogleCastManager aodCastManager = AODModelService.getInstance(getContext()).getAODCastManager();
    return aodCastManager != null && aodCastManager.isRemotePlayerPlaying((AODGoogleCastSupportActivity) getContext());
  }

  @Override
  public boolean isCasting() {

    AODGoogleCastManager aodCastManager = AODModelService.getInstance(getContext()).getAODCastManager();
    return aodCastManager != null && aodCastManager.isCasting((AODGoogleCastSupportActivity) getContext());
  }

  /**
   * Buffer percentage isn't known for remote playback, so 0 is reported while casting.
   */
  @Override
  public int getBufferPercentage() {

    if (isCasting()) {

      return 0;

    } else if(mPlayer != null && mPlayer.asMediaPlayerControl() != null){

      return  mPlayer.asMediaPlayerControl().getBufferPercentage();

    }

    return 0;
  }

  @Override
  public boolean canPause() {
    return mPlayer != null && mPlayer.asMediaPlayerControl() != null && mPlayer.asMediaPlayerControl ().canPause();
  }

  @Override
  public boolean canSeekBackward() {
    return mPlayer != null && mPlayer.asMediaPlayerControl() != null && mPlayer.asMediaPlayerControl().canSeekBackward();
  }

  @Override
  public boolean canSeekForward() {
    return mPlayer != null && mPlayer.asMediaPlayerControl() != null && mPlayer.asMediaPlayerControl().canSeekForward();
  }

  @Override
  public boolean isFullScreen() {
    return mIsFullScreen;
  }

  /**
   * Fullscreen is driven from outside through setFullScreen. This toggle and onMediaEnds are
   * empty.
   */
  @Override
  public void toggleFullScreen() { }

  @Override
  public void onMediaEnds() { }

  @Override
  public JSONObject getShareInfo() {
    return mShareInfo;
  }

  @Override
  public boolean isClipAd() {
    return mIsAdClip;
  }

  @Override
  public boolean isLive() {
    return mIsLive;
  }

  @Override
  public boolean isComplete() {
    return mIsComplete;
  }

  /**
   * The fullscreen state follows the current orientation (landscape means fullscreen) only when
   * the view is nested in an AODVideoOverlayLayout.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (AODViewUtil.findOuterViewBasedOnType(AODVideoOverlayLayout.class, this) != null) {
      setFullScreen(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // The controller is measured to exactly this view's size, so the overlay covers the whole
    // video area whatever its own layout params say.
    mController.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Places the controller at the top-left corner with the full width and height, in child
    // coordinates.
    mController.layout(0, 0, right - left, bottom - top);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Borders are drawn before the children, so the video and the controller paint over them.
    AODStyleEngine.drawMyBorders(this, canvas);
    super.onDraw(canvas);
  }

  /**
   * Sets the view id and registers it as the cast video view.
   *
   * @param resId ID of this view
   */

  @Override
  public void setId(int resId) {
    // The same id is handed to the cast-support activity, so the context must implement
    // AODGoogleCastSupportActivity.
    super.setId(resId);
    ((AODGoogleCastSupportActivity) getContext()).setCastVideoViewID(resId);
  }

  @Override
  public Parcelable onSaveInstanceState () {

    // The superclass state is nested under "superState" so onRestoreInstanceState can unwrap it.
    // The rest holds what is needed to reload the video at the last reported position.
    Bundle bundle = new Bundle();
    bundle.putParcelable("superState", super.onSaveInstanceState());
    bundle.putLong("currentPosition", mPositionForRestore);
    bundle.putString("url", mUrl);
    bundle.putString("contentID", mContentID);
    bundle.putBoolean("isLive", mIsLive);
    if (mShareInfo != null) {
      // Written only when present. On restore a missing entry falls back to "", which the
      // JSONObject constructor rejects.
      bundle.putString("shareInfo", mShareInfo.toString());
    }
    return bundle;
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {

    if (state instanceof Bundle) {

      Bundle bundle = (Bundle) state;
      mUrl = bundle.getString("url");

      try {
        // If parsing fails the error is logged and mShareInfo keeps its earlier value.
        mShareInfo = new JSONObject(bundle.getString("shareInfo", ""));
      } catch (JSONException e) {
        Log.e(LOG_TAG, "share info for video not restored correctly", e);
      }

      AODVideoProtocol.AODMediaInfo mediaInfo = new AODVideoProtocol.AODMediaInfo();
      mediaInfo.setVideoUrl(mUrl);
      mediaInfo.setContentID(bundle.getString("contentID"));
      // The long position is narrowed to int to match AODMediaInfo, and it only leads to a seek if
      // mStartTime hasn't already become -2.
      mediaInfo.setCurrentPosition((int) bundle.getLong("currentPosition"));
      mediaInfo.setIsLive(bundle.getBoolean("isLive"));
      setVideoUrlViaAODVideoProtocol(mediaInfo, mShareInfo);

      // Only the nested superclass state is passed up, since the superclass can't read this
      // Bundle.
      state = bundle.getParcelable("superState");

    }
    super.onRestoreInstanceState(state);
  }

  /**
   * Called when activity is resumed to allow listener to react
   */
  @Override
  public void onActivityResume() {

    // On resume, playback restarts automatically unless something is already playing locally or on
    // the cast device. The player lifecycle is then resumed.
    if(mPlayer != null) {

      if(!isPlaying() && !isRemotePlayerPlaying())
        start();

      mPlayer.getLifecycle().onResume();

    }

  }

  @Override
  public String getListenerName() {
    return LOG_TAG;
  }

  /**
   * Also flips the controller's fullscreen icon, so mController must still exist when this is
   * called.
   */
  @Override
  public void setFullScreen(boolean fullScreen) {
    mIsFullScreen = fullScreen;
    mController.toggleFullScreenIcon();
  }

  /**
   * @brief set track info for closed caption
   * @param: Track array
   */

  public synchronized void setTextTracks (TextTrack[] tracks) {

    // Null is stored as an empty array, so the caption dialog and button logic never see null once
    // tracks have been set.
    mTextTracks = tracks == null ? new TextTrack[0] : tracks;

    if (mTextTracks.length == 0) {
      mController.disableCCButton();
    } else {
      mController.enableCCButton();
    }
  }

  /**
   * Sends the current media to the cast device if the device is at position 0 or holds a different
   * URL, auto-playing it if either player was playing. Either way it switches to the cast cover
   * and syncs the position.
   */
  private void updateNewContentToCastingDevice() {

    AODGoogleCastManager castManager = AODModelService.getInstance(getContext()).getAODCastManager();
    boolean needsNewMedia = false;

    // A position of 0 while casting is taken to mean the device has nothing loaded, so the media
    // is sent even when the URLs match.
    if (isCasting() && getCurrentPosition() == 0) {
      needsNewMedia = true;
    }

    //Need another check that sees if the loaded media is the one currently selected for display.

    boolean isSame = mUrl.equals(castManager.getRemoteMediaURL((AODGoogleCastSupportActivity) getContext()));

    if (!isSame || needsNewMedia) {

      AODMediaInfo mediaInfo = getMediaInfo();
      // The bitwise OR evaluates both checks. Auto-play is on if either the local or the remote
      // player is currently playing.
      mediaInfo.setIsAutoPlay(this.isPlaying() | this.isRemotePlayerPlaying());

      castManager.castMediaToRemote((AODGoogleCastSupportActivity) getContext(), mediaInfo);
    }

    // keepPosition is true here, so after the push the controller's last position is sought on the
    // now-casting target.
    setVideoCasted(true, true);
  }

  /**
   * Called once per non-ad clip by the progress poll. It marks completion, sends the 100%
   * milestone and the completed metric, and lets an enclosing AODVideoOverlayLayout move on to the
   * next item.
   */
  private void onMediaComplete() {
    mIsComplete = true;
    mController.onMediaComplete();

    trackBSPVideo(100);

    HashMap<String, Object> customData = new HashMap<>();
    customData.put("omniture_media_name", mMediaName);
    customData.put("omniture_media_offset", getCurrentPosition() / 1000.0);
    customData.put("omniture_player_id", PLAYER_ID);
    AODModelService.getInstance(getContext()).getMetricsManager().logMediaOnCompletedEvent(customData);

    View playlist = AODViewUtil.findOuterViewBasedOnType(AODVideoOverlayLayout.class, this);
    if (playlist != null) {
      ((AODVideoOverlayLayout) playlist).autoPlayNextMedia();
    }

  }

  /**
   * Ad clips are skipped. For content, the milestone is logged and a fire-and-forget GET is sent
   * to the app's metrics endpoint. Example: 25 gives event=25, 0 gives event=start, 100 gives
   * event=complete.
   */
  private void trackBSPVideo(int percentage) {

    if (!isClipAd()) {
      String event;

      if (percentage == 0) {
        event = "start";
      } else if (percentage == 100) {
        event =  "complete";
      } else {
        event = String.valueOf(percentage);
      }

      AODModelService.getInstance(this.getContext()).getMetricsManager().logMediaProgressMilestone(percentage);

      Uri.Builder uri = Uri.parse(AODApplication.APP_DOMAIN + "/ott/v1/metrics").buildUpon()
          .appendQueryParameter("metrics", "video")
          .appendQueryParameter("event", event)
          .appendQueryParameter("device", "android")
          .appendQueryParameter("id", mContentID);

      // Both listeners are null, so the response and any error are ignored once the request joins
      // the shared network queue.
      StringRequest request = new StringRequest(Request.Method.GET, uri.build().toString(),
          null, null);
      AODModelService.getInstance(this.getContext()).addNetworkRequestToQueue(request, this.getContext());

    }

  }
}
