// Stand-in for the video player SDK's Player. It renders nothing but the name of the chosen caption track: a
// release url is fetched as SMIL and played as one content clip (its first video's src and dur, the release's
// textstream langs as caption tracks); the release and media events go to the registered listeners on the main
// thread, the position advances only while started, and the clip ends at its length. A release that can't be
// read is reported to the error listeners.
package com.calbeto.adk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Player {

    public interface ErrorListener {
        void onError(PlayerError playerError);
    }

    private static final int PLAYING_EVENT_INTERVAL_MS = 1000;
    private static final Pattern ELEMENT = Pattern.compile("<(video|textstream)\\b([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventDispatcher eventDispatcher = new EventDispatcher();
    private final Control control = new Control();
    private final Lifecycle lifecycle = new Lifecycle();
    private final TextTracksClient textTracksClient = new TextTracksClient();
    private final List<ErrorListener> errorListeners = new ArrayList<>();
    private final ViewGroup container;
    private TextView captionView;

    /** The release asked for (null before the first url and after destroy), and its count of requests. */
    private URL releaseUrl;
    private int releaseRequest;
    /** The release read, once loaded. */
    private Playlist playlist;
    private boolean loaded;
    private boolean mediaStarted;
    private boolean playing;
    private boolean pausedByLifecycle;
    /** Position in ms at playingSince while playing, else the position. */
    private int position;
    private long playingSince;

    /** The player draws into the container; this stand-in only shows the caption track chosen there. */
    public Player(ViewGroup playerContainer) {
        container = playerContainer;
    }

    /**
     * Ends the release being played, if any, and fetches this one on a worker thread; it loads on the main
     * thread once read, unless another url was asked for meanwhile.
     */
    public void playReleaseUrl(URL releaseUrl) {
        if (this.releaseUrl != null) {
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
        this.releaseUrl = releaseUrl;
        final int request = ++releaseRequest;
        playlist = null;
        position = 0;
        new Thread(() -> {
            Playlist read = null;
            String error = null;
            try {
                read = readRelease(releaseUrl);
            } catch (IOException | RuntimeException e) {
                error = "release not read: " + e.getMessage();
            }
            final Playlist release = read;
            final String message = error;
            handler.post(() -> {
                if (request != releaseRequest) {
                    return;
                }
                if (release == null) {
                    for (ErrorListener listener : new ArrayList<>(errorListeners)) {
                        listener.onError(new PlayerError("RELEASE", 0, message));
                    }
                } else {
                    playlist = release;
                    loadRelease.run();
                }
            });
        }).start();
    }

    private static Playlist readRelease(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            Map<String, String> video = null;
            List<TextTrack> tracks = new ArrayList<>();
            Matcher element = ELEMENT.matcher(new String(body.toByteArray(), StandardCharsets.UTF_8));
            while (element.find()) {
                Map<String, String> attributes = new LinkedHashMap<>();
                for (Matcher a = ATTRIBUTE.matcher(element.group(2)); a.find(); ) {
                    attributes.put(a.group(1), a.group(2));
                }
                if (element.group(1).equals("textstream")) {
                    tracks.add(new TextTrack(attributes.get("lang")));
                } else if (video == null) {
                    video = attributes;
                }
            }
            if (video == null) {
                throw new IOException("no video in " + url);
            }
            Clip clip = new Clip(0, false, 0, millis(video.get("dur")), video.get("src"), video.get("type"),
                    tracks.toArray(new TextTrack[0]));
            // The account and release ids are not read.
            return new Playlist(null, null, Collections.singletonList(new BaseClip(0, false)),
                    Collections.singletonList(clip));
        } finally {
            connection.disconnect();
        }
    }

    /** A SMIL clock value in "ms" or seconds ("5s", "5"); 0 when absent. */
    private static int millis(String clock) {
        if (clock == null) {
            return 0;
        }
        return clock.endsWith("ms") ? Integer.parseInt(clock.substring(0, clock.length() - 2))
                : Math.round(Float.parseFloat(clock.replace("s", "")) * 1000);
    }

    public EventDispatcher asEventDispatcher() {
        return eventDispatcher;
    }

    /** Told when a release can't be read. */
    public void addErrorListener(ErrorListener errorListener) {
        errorListeners.add(errorListener);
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
        int now = playing ? position + (int) (SystemClock.uptimeMillis() - playingSince) : position;
        return loaded && clip().getLength() > 0 ? Math.min(now, clip().getLength()) : now;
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
                // Started while the release was read: it plays from its load on.
                playingSince = SystemClock.uptimeMillis();
                startMedia();
            }
        }
    };

    /**
     * Reports the position while playing, every second or at each percent of a shorter clip, and ends the clip
     * and release at its length.
     */
    private final Runnable playingTick = new Runnable() {
        @Override
        public void run() {
            int length = clip().getLength();
            int percent = length > 0 ? (int) Math.min(100, 100L * currentPosition() / length) : 0;
            eventDispatcher.fireEvent(new MediaPlayingEvent(new TimeInfo(currentPosition(), percent)));
            if (length > 0 && currentPosition() >= length) {
                position = length;
                playing = false;
                mediaStarted = false;
                eventDispatcher.fireEvent(new MediaEndEvent());
                eventDispatcher.fireEvent(new ReleaseEndEvent());
            } else {
                int interval = Math.max(1, Math.min(PLAYING_EVENT_INTERVAL_MS, length / 100));
                handler.postDelayed(this, length > 0 ? Math.min(interval, length - currentPosition())
                        : PLAYING_EVENT_INTERVAL_MS);
            }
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
            releaseRequest++;
            releaseUrl = null;
            playlist = null;
            pausedByLifecycle = false;
        }
    }

    private class Control implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            if (releaseUrl == null || playing) {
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
            return loaded ? clip().getLength() : 0;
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
            return releaseUrl != null;
        }

        @Override
        public boolean canSeekBackward() {
            return releaseUrl != null;
        }

        @Override
        public boolean canSeekForward() {
            return releaseUrl != null;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    }

    private class TextTracksClient implements HasTextTracks {
        @Override
        public TextTrack[] getTextTracks() {
            return loaded ? clip().getAvailableTextTracks() : new TextTrack[0];
        }

        /** Shows the chosen track's name where its captions would be drawn; -1 (or no such track) hides it. */
        @Override
        public void setTextTrackByIndex(int index) {
            TextTrack[] tracks = getTextTracks();
            if (captionView == null) {
                captionView = new TextView(container.getContext());
                container.addView(captionView);
            }
            boolean shown = index >= 0 && index < tracks.length;
            captionView.setText(shown ? tracks[index].getName() : null);
            captionView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}
