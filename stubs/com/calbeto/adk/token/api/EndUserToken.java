// Stand-in for the video player SDK's end-user token holder.
package com.calbeto.adk.token.api;

public interface EndUserToken {
    EndUserTokenProvider getEndUserTokenProvider();
}
