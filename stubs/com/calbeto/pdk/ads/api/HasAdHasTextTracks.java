// Stand-in for the video player SDK's set of ad caption track sources.
package com.calbeto.pdk.ads.api;

import java.util.List;

public interface HasAdHasTextTracks {
    List<HasAdTextTracks> getTextTracks();
}
