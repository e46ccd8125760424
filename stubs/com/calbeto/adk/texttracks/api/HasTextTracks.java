// Stand-in for the video player SDK's caption track access.
package com.calbeto.adk.texttracks.api;

import com.calbeto.pdk.smil.api.shared.data.TextTrack;

public interface HasTextTracks {
    TextTrack[] getTextTracks();

    /** -1 turns captions off. */
    void setTextTrackByIndex(int index);
}
