// Stand-in for the video player SDK's player exception.
package com.calbeto.pdk.error.api;

public class PlayerException extends Exception {
    public PlayerException(String message, int code, int extraCode) {
        super(message);
    }
}
