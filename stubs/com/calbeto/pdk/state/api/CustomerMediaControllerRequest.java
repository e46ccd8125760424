// Stand-in for the video player SDK's record of a start, pause or seek asked for by the app.
package com.calbeto.pdk.state.api;

public class CustomerMediaControllerRequest {
    public enum Type {
        START, PAUSE
    }

    public static class SeekInfo {
        public SeekInfo(int position) {
        }
    }

    public CustomerMediaControllerRequest(Type type) {
    }

    public CustomerMediaControllerRequest(SeekInfo seekInfo) {
    }
}
