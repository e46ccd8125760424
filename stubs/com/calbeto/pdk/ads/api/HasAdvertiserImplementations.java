// Stand-in for the video player SDK's set of ad renderers.
package com.calbeto.pdk.ads.api;

import java.util.List;

public interface HasAdvertiserImplementations {
    List<AdvertiserImplementationShared> getAdvertiserImplementations();
}
