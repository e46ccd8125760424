/*
 * Public volume control that clamps every request to the range 0 to 1 and hands it to
 * InternalVolumeControl, which sets the video and ad volumes and fires the events. Mute means
 * volume 0. The last nonzero volume given to setVolume is kept as the sticky volume, and unmute
 * restores it. A listener on the customer event bus marks the main video as not loaded on
 * LOADING_RELEASE and as loaded on PRE_PLAYING_CLIP, and the second case reapplies the saved
 * volume.
 */
package com.calbeto.adk.volumecontrol.impl;

import com.calbeto.adk.player.event.dispatcher.api.CustomerEventBusState;
import com.calbeto.adk.player.event.dispatcher.api.VolumeChangeHandler;
import com.calbeto.adk.player.event.dispatcher.api.data.CustomerEventBusStateChange;
import com.calbeto.adk.player.event.dispatcher.api.data.VolumeStateChange;
import com.calbeto.adk.player.settings.PlayerSettings;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.volumecontrol.api.VolumeControlClient;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.HasAdvertiserImplementations;
import com.calbeto.pdk.eventbus.api.CanFireEvents;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class VolumeControlDefaultImpl implements VolumeControlClient, VolumeChangeHandler {

	@Inject
	public VolumeControlDefaultImpl(VideoImplementation videoImplementation, HasAdvertiserImplementations advertiserImplementations,
	                                @Named("CanFireCustomerEvents") CanFireEvents canFireCustomerEvents,
	                                CustomerEventBusState customerEventBusState, final PlayerSettings playerSettings) {

		this.playerSettings = playerSettings;
		// stateChangeHandlers is a field with an initializer, so it is already set here even
		// though it is declared below.
		this.volControl = new InternalVolumeControl(canFireCustomerEvents, videoImplementation, advertiserImplementations,
				stateChangeHandlers);

		handlerRegistrations.add(customerEventBusState.getStateChangeHandlers().addValueChangeHandler(new ValueChangeHandler<CustomerEventBusStateChange>() {
			@Override
			public void onValueChange(ValueChangeEvent<CustomerEventBusStateChange> event) {
				switch (event.getValue().getState()) {
					// All states other than these two are ignored.
					case LOADING_RELEASE:
						volControl.setMainVideoLoadedCache(false);
						break;
					case PRE_PLAYING_CLIP:
						volControl.setMainVideoLoadedCache(true);
						break;
				}
			}
		}));
	}

	private final List<HandlerRegistration> handlerRegistrations = new ArrayList<HandlerRegistration>();
	private final HasValueChangeHandlers<VolumeStateChange> stateChangeHandlers =
			new HasValueChangeHandlersTrait<VolumeStateChange>();
	private final PlayerSettings playerSettings;

	private InternalVolumeControl volControl;

	/**
	 * Holds the last nonzero volume passed to setVolume and starts at full volume.
	 */
	private Float stickyVolume = 1f;

	@Override
	public void setVolume(float volume) {
		volume = boundVolume(volume);

		// A zero does not overwrite the sticky value: after setVolume(0.4) and then setVolume(0),
		// unmute restores 0.4.
		if (volume != 0) {
			stickyVolume = volume;
		}

		// While muted, a new volume takes effect only if the setting says a volume change cancels
		// mute; otherwise only the sticky value changes, and the next unmute uses it.
		if (isMuted() && playerSettings.getVolumeChangeCancelsMute()) {
			volControl.setVolume(volume);
		} else if (!isMuted()) {
			volControl.setVolume(volume);
		}
	}

	@Override
	public void setTemporaryVolume(float volume) {
		// The sticky value is not updated here, so a later mute and unmute returns to the last
		// setVolume level instead of this one.
		if (playerSettings.getVolumeChangeCancelsMute() || !isMuted()) {
			volume = boundVolume(volume);
			volControl.setVolume(volume);
		}
	}

	@Override
	public float getVolume() {
		return volControl.getVolume();
	}

	@Override
	public void mute() {
		// The sticky volume is left as it is, so unmute can restore it.
		volControl.setVolume(0f);
	}

	@Override
	public void unmute() {
		// Does nothing when not muted, so the current volume is never replaced.
		if (isMuted()) {
			this.volControl.setVolume(stickyVolume);
		}
	}

	@Override
	public boolean isMuted() {
		return volControl.isMuted();
	}


	/**
	 * Clamps to the range 0 to 1; for example, 1.5 becomes 1 and -0.2 becomes 0.
	 */
	private float boundVolume(float volume) {
		if (volume > 1) {
			volume = 1;
		}

		if (volume < 0) {
			volume = 0;
		}
		return volume;
	}

	@Override
	public HasValueChangeHandlers<VolumeStateChange> getStateChangeHandlers() {
		return stateChangeHandlers;
	}
}
