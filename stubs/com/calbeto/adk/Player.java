// Stand-in for the video player SDK's Player. It renders nothing: a release url is played as one content clip
// of unknown length (0 ms, no captions); the release and media events go to the registered listeners on the
// main thread, and the position advances only while started.
package com.calbeto.adk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.calbeto.adk.player.event.api.data.MediaEndEvent;
import com.calbeto.adk.player.event.api.data.MediaLoadStartEvent;
import com.calbeto.adk.player.event.api.data.MediaPlayingEvent;
import com.calbeto.adk.player.event.api.data.MediaStartEvent;
import com.calbeto.adk.player.event.api.data.PlayerEventListener;
import com.calbeto.adk.player.event.api.data.ReleaseEndEvent;
import com.calbeto.adk.player.event.api.data.ReleaseStartEvent;
import com.calbeto.adk.player.event.api.data.TimeInfo;
import com.calbeto.adk.texttracks.api.HasTextTracks;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.smil.api.shared.data.TextTrack;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Player {

    public interface ErrorListener {
        void onError(PlayerError playerError);
    }

    private static final int PLAYING_EVENT_INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventDispatcher eventDispatcher = new EventDispatcher();
    private final Control control = new Control();
    private final Lifecycle lifecycle = new Lifecycle();
    private final TextTracksClient textTracksClient = new TextTracksClient();

    /** The release being played; null before the first url and after destroy. */
    private Playlist playlist;
    private boolean loaded;
    private boolean mediaStarted;
    private boolean playing;
    private boolean pausedByLifecycle;
    /** Position in ms at playingSince while playing, else the position. */
    private int position;
    private long playingSince;

    /** The player would draw into the container; this stand-in draws nothing. */
    public Player(ViewGroup playerContainer) {
    }

    /**
     * Ends the release being played, if any, and loads this one on a later main-thread pass, as a player
     * that fetches the release would.
     */
    public void playReleaseUrl(URL releaseUrl) {
        if (playlist != null) {
            boolean wasLoaded = loaded;
            boolean wasMediaStarted = mediaStarted;
            unload();
            if (wasMediaStarted) {
                eventDispatcher.fireEvent(new MediaEndEvent());
            }
            if (wasLoaded) {
                eventDispatcher.fireEvent(new ReleaseEndEvent());
            }
        }
        Clip clip = new Clip(0, false, 0, 0, releaseUrl.toString(), null, new TextTrack[0]);
        // The release feed is never read, so its account and release ids stay unknown.
        playlist = new Playlist(null, null, Collections.singletonList(new BaseClip(0, false)),
                Collections.singletonList(clip));
        position = 0;
        handler.post(loadRelease);
    }

    public EventDispatcher asEventDispatcher() {
        return eventDispatcher;
    }

    /** Nothing is decoded, so no playback error is ever reported. */
    public void addErrorListener(ErrorListener errorListener) {
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return control;
    }

    public HasTextTracks getTextTracksClient() {
        return textTracksClient;
    }

    private Clip clip() {
        return playlist.getClips().get(0);
    }

    private int currentPosition() {
        return playing ? position + (int) (SystemClock.uptimeMillis() - playingSince) : position;
    }

    /** Fires the media start on the first start of the loaded clip, then the playing events. */
    private void startMedia() {
        if (!mediaStarted) {
            mediaStarted = true;
            eventDispatcher.fireEvent(new MediaStartEvent(clip()));
        }
        handler.removeCallbacks(playingTick);
        handler.post(playingTick);
    }

    private void unload() {
        handler.removeCallbacks(loadRelease);
        handler.removeCallbacks(playingTick);
        position = currentPosition();
        playing = false;
        loaded = false;
        mediaStarted = false;
    }

    private final Runnable loadRelease = new Runnable() {
        @Override
        public void run() {
            loaded = true;
            eventDispatcher.fireEvent(new ReleaseStartEvent(playlist));
            eventDispatcher.fireEvent(new MediaLoadStartEvent(clip()));
            if (playing) {
                startMedia();
            }
        }
    };

    private final Runnable playingTick = new Runnable() {
        @Override
        public void run() {
            int length = clip().getLength();
            int percent = length > 0 ? (int) Math.min(100, 100L * currentPosition() / length) : 0;
            eventDispatcher.fireEvent(new MediaPlayingEvent(new TimeInfo(currentPosition(), percent)));
            handler.postDelayed(this, PLAYING_EVENT_INTERVAL_MS);
        }
    };

    /** Delivers each event to the listeners registered for its class. */
    public static class EventDispatcher implements CanFireEvents {
        private final Map<Class<?>, List<PlayerEventListener<?>>> listeners = new HashMap<>();

        public <E> void addEventListener(Class<E> type, PlayerEventListener<E> listener) {
            List<PlayerEventListener<?>> registered = listeners.get(type);
            if (registered == null) {
                registered = new ArrayList<>();
                listeners.put(type, registered);
            }
            registered.add(listener);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void fireEvent(Object event) {
            List<PlayerEventListener<?>> registered = listeners.get(event.getClass());
            if (registered != null) {
                for (PlayerEventListener<?> listener : new ArrayList<>(registered)) {
                    ((PlayerEventListener<Object>) listener).onPlayerEvent(event);
                }
            }
        }
    }

    /** Pausing the host pauses playback; resuming it restarts what that pause stopped. */
    public class Lifecycle {
        public void onResume() {
            if (pausedByLifecycle) {
                pausedByLifecycle = false;
                control.start();
            }
        }

        public void onPause() {
            if (playing) {
                pausedByLifecycle = true;
                control.pause();
            }
        }

        /** Drops the release without end events; the player is not used afterwards. */
        public void destroy() {
            unload();
            playlist = null;
            pausedByLifecycle = false;
        }
    }

    private class Control implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            if (playlist == null || playing) {
                return;
            }
            playing = true;
            playingSince = SystemClock.uptimeMillis();
            if (loaded) {
                startMedia();
            }
        }

        @Override
        public void pause() {
            position = currentPosition();
            playing = false;
            handler.removeCallbacks(playingTick);
        }

        @Override
        public int getDuration() {
            return playlist == null ? 0 : clip().getLength();
        }

        @Override
        public int getCurrentPosition() {
            return currentPosition();
        }

        @Override
        public void seekTo(int pos) {
            position = Math.max(0, pos);
            playingSince = SystemClock.uptimeMillis();
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        /** Nothing is buffered. */
        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return playlist != null;
        }

        @Override
        public boolean canSeekBackward() {
            return playlist != null;
        }

        @Override
        public boolean canSeekForward() {
            return playlist != null;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    }

    private class TextTracksClient implements HasTextTracks {
        @Override
        public TextTrack[] getTextTracks() {
            return playlist == null ? new TextTrack[0] : clip().getAvailableTextTracks();
        }

        /** No captions are drawn. */
        @Override
        public void setTextTrackByIndex(int index) {
        }
    }
}
