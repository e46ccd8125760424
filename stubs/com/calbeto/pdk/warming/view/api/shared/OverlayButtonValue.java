// Stand-in for the video player SDK's overlay (play) button press.
package com.calbeto.pdk.warming.view.api.shared;

public class OverlayButtonValue {
}
