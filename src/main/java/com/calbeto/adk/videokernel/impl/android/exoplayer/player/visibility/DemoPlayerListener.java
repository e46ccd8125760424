package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.calbeto.adk.videokernel.impl.android.exoplayer.player.exolib.DemoPlayer;
import com.calbeto.util.log.debug.Debug;

/**
 * The DemoPlayerListener - receives onVideoSizeChange from the DemoPlayer to allow
 * resizing of the video player view
 */
public class DemoPlayerListener implements DemoPlayer.Listener {

	private View playerContainer;
	/**
	 * -1 means no size callback has arrived yet.
	 */
	private int lastWidth = -1;
	private int lastHeight = -1;
	private final View shutter;

	public DemoPlayerListener(View playerContainer, View shutter) {
		this.playerContainer = playerContainer;
		this.shutter = shutter;
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {

	}

	@Override
	public void onError(Exception e) {

	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

		// Cached before the null check, so getLastWidth and getLastHeight report the stream size
		// even when there is no container to resize.
		lastWidth = width;
		lastHeight = height;
		log("onVideoSizeChange called");
		if (playerContainer != null) {
			// Sizes are computed on the calling thread from the parent's current size. Only
			// applying them is moved to the main thread.
			final int normalizedWidth = getNormalizedWidth(width, height);
			final int normalizedHeight = getNormalizedHeight(width, height);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// we are on the main thread, change the view size here
				doResize(normalizedWidth, normalizedHeight);
			} else {
				// not on the main thread, post the resize
				playerContainer.post(new Runnable() {
					@Override
					public void run() {
						doResize(normalizedWidth, normalizedHeight);
					}
				});
			}
		}
	}

	/**
	 * Do the actual resizing of the player container. This needs to be done on the main thread
	 * or it will throw an exception
	 *
	 * @param normalizedWidth width of the player container
	 * @param normalizedHeight height of the player container
	 */
	private void doResize(int normalizedWidth, int normalizedHeight) {
		((SurfaceView) playerContainer).getHolder().setFixedSize(normalizedWidth, normalizedHeight);
		// playerContainer must be a SurfaceView. Its buffer was just fixed to this same size, so
		// the view and its buffer match.
		ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
		params.width = normalizedWidth;
		params.height = normalizedHeight;
		playerContainer.setLayoutParams(params);
		playerContainer.invalidate();
		// The shutter is hidden only once a size has been applied, which is after the first video
		// size arrives.
		shutter.setVisibility(View.GONE);
	}


	/**
	 * Get the normalized height (this will make sure the video fits within the frame)
	 *
	 * @param videoWidth width of the video stream
	 * @param videoHeight height of the video stream
	 * @return a height value
	 */
	private int getNormalizedHeight(int videoWidth, int videoHeight) {
		log("getNormalizedHeight called");
		// The parent must be a View. Each stream dimension is divided by the parent's; the larger
		// ratio limits the fit, so both dimensions are divided by it and the aspect ratio is kept.
		// Ratios below 1 scale the video up. Example: 1280x720 in a 1080x1920 parent gives 1.185
		// and 0.375, so the result is about 1080x607.
		float screenProportion = (float) videoWidth / (float) ((View) playerContainer.getParent()).getWidth();
		float screenProportionHeight = (float) videoHeight / (float) ((View) playerContainer.getParent()).getHeight();

		float calculatedHeight;
		if (screenProportion > screenProportionHeight) {
			calculatedHeight = videoHeight / screenProportion;
		} else {
			calculatedHeight = videoHeight / screenProportionHeight;
		}
		float actualHeight = calculatedHeight;

		// The cast truncates, so the result can be a pixel short of the parent.
		return (int) actualHeight;
	}

	/**
	 * Get the normalized width (this will make sure the video fits within the frame)
	 *
	 * @param videoWidth width of the video stream
	 * @param videoHeight height of the video stream
	 * @return a width value
	 */
	private int getNormalizedWidth(int videoWidth, int videoHeight) {
		log("getNormalizedWidth called");
		// This is the same fit as getNormalizedHeight. Both must pick the same ratio, or width and
		// height scale differently.
		float screenProportion = (float) videoWidth / (float) ((View) playerContainer.getParent()).getWidth();
		float screenProportionHeight = (float) videoHeight / (float) ((View) playerContainer.getParent()).getHeight();

		float calculatedWidth;
		if (screenProportion > screenProportionHeight) {
			calculatedWidth = videoWidth / screenProportion;
		} else {
			calculatedWidth = videoWidth / screenProportionHeight;
		}
		float actualWidth = calculatedWidth;

		return (int) actualWidth;
	}


	/**
	 * Print out messages to debug with information about our activities
	 *
	 * @param message message to print out
	 */
	private void log(String message) {
		Debug.get().info(message, getClass().getSimpleName());
	}

	/**
	 * When onVideoSizeChange is called, we will cache the latest video width.
	 * @return the video frame width
	 */
	public int getLastWidth() {
		return lastWidth;
	}

	/**
	 * When onVideoSizeChange is called, we will cache the latest video height.
	 * @return the video frame height
	 */
	public int getLastHeight() {
		return lastHeight;
	}
}
