// Stand-in for the video player SDK's record of a start, pause or seek asked for by the app.
package com.calbeto.pdk.state.api;

public class CustomerMediaControllerRequest {
    public enum Type {
        START, PAUSE
    }

    public static class SeekInfo {
        private final int position;

        public SeekInfo(int position) {
            this.position = position;
        }
    }

    private final Type type;
    private final SeekInfo seekInfo;

    public CustomerMediaControllerRequest(Type type) {
        this.type = type;
        this.seekInfo = null;
    }

    public CustomerMediaControllerRequest(SeekInfo seekInfo) {
        this.type = null;
        this.seekInfo = seekInfo;
    }
}
