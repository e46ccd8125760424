package com.obbevel.android.aodlib.Interfaces;

import com.obbevel.android.aodlib.Models.AODModel;

import java.util.HashMap;

/**
 * The interface Aod metrics media tracking proxy.
 */
public interface AODMetricsMediaTrackingProxy {

    /**
     * Update media variables.
     *
     * @param videoModel the video model
     */
    void updateMediaVariables(AODModel videoModel);

    /**
     * Log media prepared.
     *
     * @param mediaProperties the media properties
     */
    void onMediaPrepare(HashMap<String, Object> mediaProperties);

    /**
     * Log media played.
     *
     * @param mediaProperties the media properties
     */
    void onMediaPlayed(HashMap<String, Object> mediaProperties);

    /**
     * On media paused.
     *
     * @param mediaProperties the media properties
     */
    void onMediaPaused(HashMap<String, Object> mediaProperties);

    /**
     * Log media completed.
     *
     * @param mediaProperties the media properties
     */
    void onMediaCompleted(HashMap<String, Object> mediaProperties);

    /**
     * Log media stopped.
     *
     * @param mediaProperties the media properties
     */
    void onMediaStopped(HashMap<String, Object> mediaProperties);

    /**
     * Log media closed.
     *
     * @param mediaProperties the media properties
     */
    void onMediaClose(HashMap<String, Object> mediaProperties);

    /**
     * Log media auto-play.
     *
     * @param nextModel the next model
     */
    void onMediaAutoPlay(AODModel nextModel);

    /**
     * Log media milestone.
     *
     * @param milestone the milestone
     */
    void onMediaProgressMilestone(int milestone);
}
