// Stand-in for the video player SDK's caption track description.
package com.calbeto.pdk.smil.api.shared.data;

public class TextTrack {
    private final String name;

    public TextTrack(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
