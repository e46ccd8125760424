// Stand-in for the video player SDK's playback error.
package com.calbeto.adk;

public class PlayerError {
    private final String playerErrorType;
    private final int playerExtraCode;
    private final String message;

    public PlayerError(String playerErrorType, int playerExtraCode, String message) {
        this.playerErrorType = playerErrorType;
        this.playerExtraCode = playerExtraCode;
        this.message = message;
    }

    public String getPlayerErrorType() {
        return playerErrorType;
    }

    public int getPlayerExtraCode() {
        return playerExtraCode;
    }

    public String getMessage() {
        return message;
    }
}
