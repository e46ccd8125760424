// Stand-in for the video player SDK's caption tracks of one ad renderer, known by its id.
package com.calbeto.pdk.ads.api;

import com.calbeto.adk.texttracks.api.HasTextTracks;

public interface HasAdTextTracks extends HasTextTracks {
    String getId();
}
