// Stand-in for the video player SDK's end-user token provider.
package com.calbeto.adk.token.api;

public interface EndUserTokenProvider {
    String getEndUserToken();
}
