// Stand-in for the Cast Companion Library's exception for a session lost to a network drop; the stand-in
// manager has no network to lose, so it only declares it.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
