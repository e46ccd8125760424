// Stand-in for the video player SDK's ad error.
package com.calbeto.pdk.ads.api;

public class AdErrorException extends Exception {
}
