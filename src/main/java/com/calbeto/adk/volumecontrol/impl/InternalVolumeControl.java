package com.calbeto.adk.volumecontrol.impl;

import com.calbeto.adk.player.event.api.data.MuteEvent;
import com.calbeto.adk.player.event.api.data.VolumeChangedEvent;
import com.calbeto.adk.player.event.dispatcher.api.data.VolumeStateChange;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.ads.api.AdvertiserImplementationShared;
import com.calbeto.pdk.ads.api.HasAdvertiserImplementations;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.util.log.debug.Debug;

/**
 * volumeController's use this class to coordinate volume settings and events across the video and ad implementations
 */
public class InternalVolumeControl {
	private final VideoImplementation videoImplementation;
	private final HasAdvertiserImplementations advertiserImplementations;
	private final HasValueChangeHandlers<VolumeStateChange> stateChangeHandlers;
	private final CanFireEvents canFireCustomerEvents;

	/**
	 * Last volume set through setVolume; 0 means muted. Starts at full volume.
	 */
	private Float savedVolume = 1.0f;

	/**
	 * False until the main video reports loaded. Reset to false on each new load.
	 */
	private boolean mainVideoLoadedCache = false;

	public InternalVolumeControl(CanFireEvents customerEventBus, VideoImplementation videoImplementation, HasAdvertiserImplementations advertiserImplementations,
	                             HasValueChangeHandlers<VolumeStateChange> stateChangeHandlers) {
		this.canFireCustomerEvents = customerEventBus;
		this.videoImplementation = videoImplementation;
		this.advertiserImplementations = advertiserImplementations;
		this.stateChangeHandlers = stateChangeHandlers;
	}

	/**
	 * Track whether the main video is loaded; when it becomes loaded, the saved volume is applied again.
	 *
	 * @param mainVideoLoadedCache is the main video loaded?
	 */
	public void setMainVideoLoadedCache(boolean mainVideoLoadedCache) {
		Debug.get().debug(String.format("VolumeController main video loaded cache: %s switching to %s", this.mainVideoLoadedCache, mainVideoLoadedCache));
		// Only the false-to-true change reapplies the saved volume, pushing it to the video and
		// every ad implementation without firing events. Repeated true calls do nothing.
		if (!this.mainVideoLoadedCache && mainVideoLoadedCache) {
			// main video loaded cache has changed from false to true,
			// so use our cached volume and store the new version.
			this.mainVideoLoadedCache = true;
			setAllInternalVolume(savedVolume);
		}

		// Any false call clears the flag, so the next load reapplies the volume.
		if (!mainVideoLoadedCache) {
			this.mainVideoLoadedCache = false;
		}
	}

	public float getVolume() {
		return savedVolume;
	}

	public boolean isMuted() {
		// Compared as a boxed Float, so only a value equal to 0f counts as muted.
		return savedVolume.equals(0f);
	}

	/**
	 * Change the internal volume and fire the events.
	 *
	 * @param volume volume
	 */
	public void setVolume(float volume) {

		// Unboxed numeric comparison. An unchanged volume neither reaches the implementations nor
		// fires events.
		if (volume == savedVolume) {
			Debug.get().info("Volume is already " + volume + " so ignoring setVolume");
		} else {
			setAllInternalVolume(volume);
			// Events fire before savedVolume is updated, so fireEvents still sees the previous
			// value, which decides mute versus unmute.
			fireEvents(savedVolume, volume);
			this.savedVolume = volume;
		}
	}

	private void setAllInternalVolume(float volume) {
		Debug.get().debug(String.format("VolumeController setting internal volume to %s", volume));
		videoImplementation.setVolume(volume);
		for (AdvertiserImplementationShared advertiserImplementationShared : advertiserImplementations.getAdvertiserImplementations()) {
			advertiserImplementationShared.setVolume(volume);
		}
	}

	/**
	 * Every change fires VolumeChangedEvent. Reaching 0 also fires mute, and leaving 0 fires
	 * unmute; moving between two nonzero volumes fires neither. Example: 0.5 to 0 mutes, 0 to 0.3
	 * unmutes, and 0.3 to 0.8 fires only the volume event.
	 */
	private void fireEvents(float previousVolume, float volume) {
		if (previousVolume != volume) {
			canFireCustomerEvents.fireEvent(new VolumeChangedEvent(volume));
			if (volume == 0f) { // Muting affected
				canFireCustomerEvents.fireEvent(new MuteEvent(true));
				this.stateChangeHandlers.fireEvent(new ValueChangeEvent<VolumeStateChange>(new VolumeStateChange(VolumeStateChange.VolumeState.MUTE)));
			} else if (previousVolume == 0f && volume != 0f) { // Unmuting affected
				canFireCustomerEvents.fireEvent(new MuteEvent(false));
				this.stateChangeHandlers.fireEvent(new ValueChangeEvent<VolumeStateChange>(new VolumeStateChange(VolumeStateChange.VolumeState.UNMUTE)));
			}
		}
	}
}
