/*
 * Pairs the visibility of a video surface view with audio muting. show() unmutes at once, then
 * posts to the view's queue a step that makes the view visible and hands its surface to the
 * player; hide() mutes at once, then posts a step that clears the player's surface before making
 * the view invisible. The player is optional and set through setPlayer; while it is null, only
 * visibility changes.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import com.calbeto.adk.videokernel.impl.android.exoplayer.player.exolib.DemoPlayer;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.audio.AudioControl;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility.audio.AudioControlImpl;
import com.calbeto.util.log.debug.Debug;

public class ShowHideExoImpl implements CanShowHide {
	private final View videoPlayerContainer;
	private DemoPlayer player;
	private AudioControl audioControl;

	public ShowHideExoImpl(Context context, View videoPlayerContainer) {
		this.videoPlayerContainer = videoPlayerContainer;
		audioControl = new AudioControlImpl(context);
	}

	@Override
	public void show() {
		audioControl.unmute();
		// Visibility is changed in a posted runnable, so the audio change always happens before
		// the visual change.
		videoPlayerContainer.post(new Runnable() {
			@Override
			public void run() {
				videoPlayerContainer.setVisibility(View.VISIBLE);
				if (player != null) {
					// The container must be a SurfaceView here, and its surface is handed over
					// only after the view has been made visible.
					player.setSurface(((SurfaceView) videoPlayerContainer).getHolder().getSurface());
				}
				Debug.get().log("HLSVideoImplementation, setVisibility(View.VISIBLE)");
			}
		});
	}

	@Override
	public void hide() {
		audioControl.mute();
		videoPlayerContainer.post(new Runnable() {
			@Override
			public void run() {
				if (player != null) {
					// The surface is cleared, blocking, before the view goes invisible.
					player.blockingClearSurface();
				}
				videoPlayerContainer.setVisibility(View.INVISIBLE);
				Debug.get().log("HLSVideoImplementation, setVisibility(View.INVISIBLE)");
			}
		});
	}

	public View getVideoPlayerContainer() {
		return videoPlayerContainer;
	}

	/**
	 * The posted runnables read this field when they run, so a player set after show() but before
	 * its runnable runs still gets the surface.
	 */
	public void setPlayer(DemoPlayer player) {
		this.player = player;
	}


}
