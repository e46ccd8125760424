// Stand-in for Cast's remote media player: only the result type of its media commands.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Result;

public class RemoteMediaPlayer {

    public interface MediaChannelResult extends Result {
    }
}
