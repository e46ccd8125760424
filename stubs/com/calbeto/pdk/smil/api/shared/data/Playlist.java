// Stand-in for the video player SDK's release playlist: its account, release id and clips.
package com.calbeto.pdk.smil.api.shared.data;

import java.util.List;

public class Playlist {
    private final String accountID;
    private final String releasePID;
    private final List<BaseClip> baseClips;
    private final List<Clip> clips;

    public Playlist(String accountID, String releasePID, List<BaseClip> baseClips, List<Clip> clips) {
        this.accountID = accountID;
        this.releasePID = releasePID;
        this.baseClips = baseClips;
        this.clips = clips;
    }

    public String getAccountID() {
        return accountID;
    }

    public String getReleasePID() {
        return releasePID;
    }

    public List<BaseClip> getBaseClips() {
        return baseClips;
    }

    public List<Clip> getClips() {
        return clips;
    }
}
