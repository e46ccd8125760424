// Stand-in for Cast's description of the receiver application that a session runs; the project reads none of it.
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
