/*
 * Draws an overlay of playback controls that a host player drives through the MediaPlayerControl
 * callbacks. setPlayer inflates the layout and binds every view, so it must run before the view is
 * attached, shown or updated. A Handler with a weak reference runs two message loops. FADE_OUT
 * hides the bars after a timeout. SHOW_PROGRESS refreshes the seek bar and time labels about once
 * a second while the controls are visible and no drag is in progress. The seek bar uses a 0..1000
 * scale for the fraction of the duration played. The fullscreen button asks the hosting
 * AODActivity for an orientation, and a sensor callback can later release that lock.
 */
package com.obbevel.android.aodlib.Views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.obbevel.android.aodlib.Activities.AODActivity;
import com.obbevel.android.aodlib.Global.AODModelService;
import com.obbevel.android.aodlib.Global.AODViewUtil;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastManager;
import com.obbevel.android.aodlib.Interfaces.AODGoogleCastSupportActivity;
import com.obbevel.android.aodlib.Interfaces.AODVideoProtocol;
import com.obbevel.android.aodlib.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The AODCustomMediaController is the default media controls over the video view.
 * The controller is visible when the user taps the screen and hide itself afterward.
 */
public class AODCustomMediaController extends FrameLayout {

    private static final String LOG_TAG = AODCustomMediaController.class.getSimpleName();

    /**
     * Auto-hide delay in milliseconds, used when showController is called without a timeout and
     * after a seek-bar drag ends.
     */
    private static final int sDefaultTimeout = 3000;
    /**
     * Message codes for mHandler: FADE_OUT hides the controls, and SHOW_PROGRESS refreshes
     * progress and schedules itself again.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    /**
     * Checked only in showController, where true hides the caption button; false never makes the
     * button visible again.
     */
    private boolean mIsClosedCaptionsDisabled;
    private ImageButton mCaptionButton;

    private MediaPlayerControl mPlayer;
    private boolean mDragging;
    /**
     * Starts true so that the hideController call at the end of initControllerView actually hides
     * the bars, because hideController does nothing unless this flag is set.
     */
    private boolean mIsShowing = true;


    private TextView mTotalDurationLabel;
    private TextView mCurrentPositionLabel;

    private SeekBar mSeekBar;
    private RelativeLayout mController;
    private RelativeLayout mBottomBar;
    private RelativeLayout mTopBar;
    private ImageButton mPauseButton;
    private ImageButton mShareButton;
    private ImageButton mFullScreenButton;
    private ImageButton mMinimizeButton;
    private ProgressBar mLoadingSpinner;
    private TextView mAdSeekBarCover;
    private TextView mCastCover;
    private View mCastButton;

    /**
     * Set when the fullscreen button asks for landscape and cleared when it asks for portrait;
     * while set, the sensor callback does not release the orientation lock.
     */
    private boolean mIsGoToFullscreenPending;

    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * Last playback position in milliseconds read by setProgress, exposed through getPosition.
     */
    private int mPosition;

    /**
     * Holds the controller only weakly, so queued FADE_OUT or SHOW_PROGRESS messages do not keep a
     * detached controller in memory.
     */
    private ControllerHandler mHandler = new ControllerHandler(new WeakReference<>(this));

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        // Target position in milliseconds computed during a user drag and applied by seekTo when
        // the touch ends.
        private long newPosition;
        private long duration;

        public void onStartTrackingTouch(SeekBar bar) {
            // Keeps the controls on screen for an hour while the user drags, and stops the
            // periodic refresh so it cannot move the thumb under the finger. mDragging also makes
            // setProgress return early.
            showController(3600000); // add one hour
            mDragging = true;
            duration = mPlayer.getDuration();
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser) {
                // Maps the 0..1000 progress back to milliseconds. For a 125000 ms clip at progress
                // 400 this gives (125000 / 1000) * 400 = 50000 ms, shown as 00:50.
                newPosition = (duration / 1000) * progress;
                if (mCurrentPositionLabel != null) {
                    mCurrentPositionLabel.setText(stringForTime((int) newPosition));
                }
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Clearing mDragging first lets setProgress read the player again after the seek.
            mDragging = false;
            mPlayer.seekTo((int) newPosition);
            setProgress();

            togglePlayPauseButtonIcon();
            // Restarts the normal auto-hide countdown that replaced the one-hour timeout set when
            // the drag began.
            showController(sDefaultTimeout);
            // Ensure that progress keeps being updated.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    public AODCustomMediaController(Context context) {
        super(context);
        setTag("mediaController");
    }


    /**
     * Static class so it holds no implicit reference to the controller; messages that arrive after
     * the controller has been collected are dropped.
     */
    private static final class ControllerHandler extends Handler {

        private WeakReference<AODCustomMediaController> mWeakRef;

        public ControllerHandler(WeakReference<AODCustomMediaController> weakRef) {
            mWeakRef = weakRef;
        }

        @Override
        public void handleMessage(Message msg) {
            if(mWeakRef == null || mWeakRef.get() == null) {
                return;
            }
            AODCustomMediaController wkController = mWeakRef.get();
            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    wkController.hideController();
                    break;
                case SHOW_PROGRESS:
                    pos = wkController.setProgress();
                    wkController.mPosition = pos;

                    // Stops the loop while dragging or hidden; showController or the end of a drag
                    // starts it again.
                    if (!wkController.mDragging && wkController.mIsShowing) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Schedules the next tick at the next whole second of playback, so the
                        // label changes in step with the clock. At position 12345 ms the delay is
                        // 1000 - 345 = 655 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Contract the host player implements. This view treats durations and positions as
     * milliseconds and the buffer value as a percentage from 0 to 100.
     */
    public interface MediaPlayerControl {
        void start();

        void replay();

        void toggleFullScreen();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        boolean isRemotePlayerPlaying();

        boolean isCasting();

        boolean isComplete();

        boolean isFullScreen();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isLive();

        void onMediaEnds();

        boolean isClipAd();

        JSONObject getShareInfo();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers the bottom bar by its generated id with an enclosing overlay layout. Without
        // such an ancestor the minimize button is hidden, because its click handler needs that
        // overlay. mBottomBar must already exist, so setPlayer has to run before attachment.
        View videoOverlayLayout = AODViewUtil.findOuterViewBasedOnType(AODVideoOverlayLayout.class, this);
        if (videoOverlayLayout != null) {
            ((AODVideoOverlayLayout) videoOverlayLayout).registerTouchSensitiveView(mBottomBar.getId());
        } else {

            mMinimizeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each call inflates the controller layout into this view and wires listeners, so the player
     * must be set before any other public method touches the child views.
     */
    public void setPlayer(MediaPlayerControl player) {
        mPlayer = player;
        initControllerView();

    }


    public void hideController() {
        if (mIsShowing) {
            // Ends the progress loop; FADE_OUT messages are left queued, which is harmless because
            // this method does nothing when already hidden.
            mHandler.removeMessages(SHOW_PROGRESS);

            mTopBar.setVisibility(View.GONE);
            mBottomBar.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.GONE);

            mIsShowing = false;
        }
    }

    public void showController() {
        showController(sDefaultTimeout);
    }

    public void showController(int timeout) {

        // A disabled controller ignores show requests entirely, including the refresh of button
        // states below.
        if (isEnabled()) {
            // While casting, the fullscreen button is dimmed to 20% opacity and disabled.
            if (mPlayer.isCasting()) {
                mFullScreenButton.setAlpha(0.2f);
                mFullScreenButton.setEnabled(false);
            } else {
                mFullScreenButton.setAlpha(1f);
                mFullScreenButton.setEnabled(true);
            }

            if (mPlayer.isFullScreen()) {
                mMinimizeButton.setVisibility(GONE);
            } else {
                mMinimizeButton.setVisibility(VISIBLE);
            }

            // Refreshed on every show so the seek bar reflects whether the current clip is an ad.
            toggleSeekBarPerClipType(mPlayer.isClipAd());

            if (mPlayer.getShareInfo() == null) {
                mShareButton.setVisibility(View.GONE);
            } else {
                mShareButton.setVisibility(VISIBLE);
            }

            if (mIsClosedCaptionsDisabled) {
                mCaptionButton.setVisibility(GONE);
            }

            if (!mIsShowing) {
                // The duration is passed to the seek bar and the progress is refreshed before the
                // bars become visible, so they never appear with stale values.
                passDurationToSeekBar();
                setProgress();
                if (mPauseButton != null) {
                    mPauseButton.requestFocus();
                }

                mTopBar.setVisibility(View.VISIBLE);
                mBottomBar.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.VISIBLE);

                mIsShowing = true;
            }
            togglePlayPauseButtonIcon();

            // Sent on every call, whether or not the bars were already showing, to refresh
            // progress at once.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);

            // A zero timeout schedules no new fade-out and leaves any already queued one in place;
            // otherwise the earlier fade-out is replaced, which restarts the countdown.
            if (timeout != 0) {
                mHandler.removeMessages(FADE_OUT);
                Message msg = mHandler.obtainMessage(FADE_OUT);
                mHandler.sendMessageDelayed(msg, timeout);
            }
        }
    }


    public void toggleControllerVisibility() {
        if (mIsShowing) {
            hideController();
        } else {
            showController();
        }

        // Live streams cannot be scrubbed, so the seek bar is disabled after every toggle when the
        // player reports live.
        if (mPlayer.isLive()) {
            mSeekBar.setEnabled(false);
        } else {
            mSeekBar.setEnabled(true);
        }
    }

    public void togglePlayPauseButtonIcon() {

        // Completion takes priority, showing the replay icon. The play icon appears only when
        // neither local nor remote playback is running; otherwise the pause icon appears.
        if (mPlayer.isComplete()) {
            mPauseButton.setImageResource(R.drawable.ic_media_replay_icon);
        } else if (!mPlayer.isPlaying() && !mPlayer.isRemotePlayerPlaying()) {
            mPauseButton.setImageResource(R.drawable.ic_media_play_icon);
        } else {
            mPauseButton.setImageResource(R.drawable.ic_media_pause_icon);
        }
    }

    public void toggleFullScreenIcon() {
        if (mPlayer.isFullScreen()) {
            mFullScreenButton.setImageResource(R.drawable.ic_media_fullscreen_shrink);
        } else {
            mFullScreenButton.setImageResource(R.drawable.ic_media_fullscreen_stretch);
        }
    }


    public void enableCCButton() {
        mCaptionButton.setVisibility(View.VISIBLE);
        mCaptionButton.setEnabled(true);
    }

    public void disableCCButton() {
        mCaptionButton.setVisibility(View.GONE);
        mCaptionButton.setEnabled(false);
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * The device name is added only when a cast manager exists. The context is cast to
     * AODGoogleCastSupportActivity, so the host must be that type.
     */
    public void setCastCoverVisibility(int visibility) {
        mCastCover.setVisibility(visibility);

        if (AODModelService.getInstance(getContext()).getAODCastManager() != null) {
            mCastCover.setText("Playing on: \n" + AODModelService.getInstance(getContext()).getAODCastManager().getCastingDeviceName((AODGoogleCastSupportActivity) getContext()));
        }
    }

    public void onMediaEnds() {
        mPlayer.onMediaEnds();
    }

    public void onMediaComplete() {
        mPauseButton.setImageResource(R.drawable.ic_media_replay_icon);
    }

    /**
     * Runs in portrait when the device is held nearly upright (an angle above 355 or between 1 and
     * 4), the orientation is locked, no fullscreen request is pending and nothing is casting. Half
     * a second later it unlocks orientation unless the screen turned landscape or a fullscreen
     * request arrived.
     */
    public void onOrientationSensorEvent(final int orientationAngle) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && (orientationAngle > 355 || (orientationAngle < 5 && orientationAngle > 0))
                && !mIsGoToFullscreenPending
                && ((Activity) getContext()).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                && !mPlayer.isCasting()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the delayed task because the fullscreen button may have
                    // been pressed during the 500 ms wait.
                    if (mIsGoToFullscreenPending) {
                        return;
                    }

                    //if we are not landscape by the time since the sensor
                    // registered a change, then release the orientation lock
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        ((AODActivity) getContext()).requestOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }, 500);
        }
    }

    public void setSeekBarTickMarks(List<Integer> ticks) {
        // Tick marks are ignored unless the layout supplied an AODMarkableSeekBar.
        if (mSeekBar instanceof AODMarkableSeekBar) {
            ((AODMarkableSeekBar) mSeekBar).addTicks(ticks);
        }

    }

    public void setClosedCaptionsDisabled(boolean isClosedCaptionsDisabled) {
        mIsClosedCaptionsDisabled = isClosedCaptionsDisabled;
    }

    /**
     *
     * @param visibility  {@link ProgressBar#setVisibility(int)}
     */
    public void setLoadingSpinnerVisibility(final int visibility) {
        mLoadingSpinner.setVisibility(visibility);
    }

    private void initControllerView() {

        // Inflates with this view as the parent, so the controller layout becomes a child of this
        // FrameLayout.
        LayoutInflater inflate = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.aod_custom_media_controller, this);

        mController = (RelativeLayout) findViewById(R.id.aod_custom_media_controller);
        mTopBar = (RelativeLayout) findViewById(R.id.top_bar);
        mBottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        // Replaces the layout id with a generated one; onAttachedToWindow registers this id with
        // the overlay layout.
        mBottomBar.setId(AODViewUtil.generateViewId());

        mPauseButton = (ImageButton) findViewById(R.id.pause_button);

        AODGoogleCastManager castManager = AODModelService.getInstance(getContext()).getAODCastManager();

        FrameLayout castButtonFrame = (FrameLayout) findViewById(R.id.cast_button_frame);
        // Without a cast manager the whole frame is removed from its parent and mCastButton stays
        // null.
        if (castManager != null) {
            mCastButton = castManager.getMediaRouteButton(getContext());
            castButtonFrame.addView(mCastButton);
        } else { //we have no cast manager, remove the button
            ((ViewGroup) castButtonFrame.getParent()).removeView(castButtonFrame);
        }
        mMinimizeButton = (ImageButton) findViewById(R.id.minimize_button);
        mCaptionButton = (ImageButton) findViewById(R.id.cc_button);
        mShareButton = (ImageButton) findViewById(R.id.share_button);
        mFullScreenButton = (ImageButton) findViewById(R.id.fullscreen_stretch);

        mCurrentPositionLabel = (TextView) findViewById(R.id.current_pos);
        mTotalDurationLabel = (TextView) findViewById(R.id.total_duration);

        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        // Progress runs from 0 to 1000; setProgress and the seek listener both convert between
        // this scale and milliseconds.
        mSeekBar.setMax(1000);

        mFormatBuilder = new StringBuilder();
        // The formatter appends to mFormatBuilder, which stringForTime empties before each use.
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mCastCover = (TextView) findViewById(R.id.cast_cover);
        mCastCover.setVisibility(GONE);

        mAdSeekBarCover = (TextView) findViewById(R.id.seek_bar_ad_cover);
        mLoadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

        setupClickListeners();

        toggleFullScreenIcon();


        // On non-tablet devices in landscape the minimize button starts hidden.
        if (!getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mMinimizeButton.setVisibility(GONE);
        }

        // Controls start hidden; this relies on mIsShowing starting true.
        hideController();
    }

    private void setupClickListeners() {
        mController.setOnClickListener(new OnClickListener() {
            public void onClick(android.view.View v) {
                toggleControllerVisibility();
            }
        });

        // Acts on the player first, then redraws the icon from the player's new state.
        mPauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                togglePlayPauseButtonClickEvent();
                togglePlayPauseButtonIcon();
            }
        });

        mCaptionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Captions are toggled only when the player also implements AODVideoProtocol;
                // otherwise the tap does nothing.
                if (mPlayer instanceof AODVideoProtocol) {
                    ((AODVideoProtocol) mPlayer).onClosedCaptionButtonClicked();
                }
            }
        });

        mShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null || mPlayer.getShareInfo() == null) {
                    return;
                }
                // A null share info aborts before the sheet is built, and a null builder from
                // AODViewUtil means nothing is shown.
                BottomSheet.Builder builder = new BottomSheet.Builder((Activity) getContext()).grid().title("Where do you want to share...");
                builder = AODViewUtil.getShareActions(builder, mPlayer.getShareInfo(), AODCustomMediaController.this.getContext());
                if (builder == null) {
                    return;
                }
                builder.build().show();

            }
        });

        mFullScreenButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleFullScreenButtonClickEvent();
            }
        });

        mMinimizeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // Looks up the enclosing overlay on each click, so the button does nothing if the
                // view has since been moved out of one.
                View videoOverlayLayout = AODViewUtil.findOuterViewBasedOnType(AODVideoOverlayLayout.class, AODCustomMediaController.this);
                if (videoOverlayLayout != null) {
                    ((AODVideoOverlayLayout) videoOverlayLayout).minimize();
                }
            }
        });
    }

    private void togglePlayPauseButtonClickEvent() {
        // The same three cases as togglePlayPauseButtonIcon: replay after completion and hide the
        // controls, start when nothing plays locally or remotely, otherwise pause.
        if (mPlayer.isComplete()) {
            mPlayer.replay();
            hideController();
        } else if (!mPlayer.isPlaying() && !mPlayer.isRemotePlayerPlaying()) {
            mPlayer.start();
        } else {
            mPlayer.pause();
        }

        // Restarts progress updates so the labels reflect the new playback state at once.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    private void toggleFullScreenButtonClickEvent() {

        // Chooses the orientation from the player's current fullscreen state and records whether a
        // landscape request is pending, which the sensor callback checks.
        if (mPlayer.isFullScreen()) {
            mIsGoToFullscreenPending = false;
            ((AODActivity) getContext()).requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            mIsGoToFullscreenPending = true;
            ((AODActivity) getContext()).requestOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        toggleFullScreenIcon();
    }

    private int setProgress() {
        // Returns 0 without touching any view when no player is set or the user is dragging, so
        // the thumb stays where the finger left it.
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        mPosition = position;
        int duration = mPlayer.getDuration();
        if (mSeekBar != null) {
            // A duration of zero or less leaves the thumb where it is. For example, position 30000
            // ms over duration 120000 ms gives 1000 * 30000 / 120000 = 250.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mSeekBar.setProgress((int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            // Scales the buffer percentage to the 0..1000 range, so 45% becomes a secondary
            // progress of 450.
            mSeekBar.setSecondaryProgress(percent * 10);
        }

        if (mTotalDurationLabel != null) {
            mTotalDurationLabel.setText(mPlayer.isLive() ? "∞" : stringForTime(duration));
        }

        if (mCurrentPositionLabel != null) {
            mCurrentPositionLabel.setText(mPlayer.isLive() ? "Live" : stringForTime(position));
        }

        return position;
    }

    private String stringForTime(long timeMs) {
        // Splits milliseconds into hours, minutes and seconds. 3725000 ms is 3725 s, giving 1
        // hour, 2 minutes and 5 seconds, shown as "1:02:05"; 65000 ms has no hours and is shown as
        // "01:05".
        long totalSeconds = timeMs / 1000;

        int seconds = (int) (totalSeconds % 60);
        long minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);

        // Clears the shared builder so the result does not keep text from earlier calls.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private void passDurationToSeekBar() {
        // Only an AODMarkableSeekBar receives the duration, which it can use to place tick marks.
        if (mSeekBar instanceof AODMarkableSeekBar) {
            ((AODMarkableSeekBar) mSeekBar).setDuration(mPlayer.getDuration());
        }
    }

    private void toggleSeekBarPerClipType(boolean isAd) {
        // For ads the seek bar and both time labels are swapped for the cover text, so the user
        // cannot scrub during the ad.
        if (isAd) {
            mAdSeekBarCover.setVisibility(VISIBLE);
            mSeekBar.setVisibility(GONE);
            mCurrentPositionLabel.setVisibility(GONE);
            mTotalDurationLabel.setVisibility(GONE);

        } else {
            mAdSeekBarCover.setVisibility(GONE);
            mSeekBar.setVisibility(VISIBLE);
            mCurrentPositionLabel.setVisibility(VISIBLE);
            mTotalDurationLabel.setVisibility(VISIBLE);
        }
    }


}
