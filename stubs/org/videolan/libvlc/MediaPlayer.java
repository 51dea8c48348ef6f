/*
 * Stand-in for libvlc-all's MediaPlayer on this JVM: a vlcj media player of Debian's libVLC, with
 * its events delivered on the main looper as Android's libVLC does. On a device libvlc-all takes
 * its place.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;

/**
 * Each vlcj callback is posted to the main looper, and the listener is read only when the post
 * runs, so an event is dropped if no listener is set by then; unlike libVLC for Android, view
 * attachment does nothing, since this stub has no video surface.
 */
public class MediaPlayer {
    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        public final int type;
        private final long time;

        Event(int type, long time) {
            this.type = type;
            this.time = time;
        }

        public long getTimeChanged() {
            return time;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final uk.co.caprica.vlcj.player.base.MediaPlayer player;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile EventListener listener;
    private Media media;

    public MediaPlayer(LibVLC libVLC) {
        player = libVLC.factory.mediaPlayers().newMediaPlayer();
        player.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override
            public void playing(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                deliver(Event.Playing, 0);
            }

            @Override
            public void paused(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                deliver(Event.Paused, 0);
            }

            @Override
            public void finished(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                deliver(Event.EndReached, 0);
            }

            @Override
            public void error(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                deliver(Event.EncounteredError, 0);
            }

            @Override
            public void timeChanged(uk.co.caprica.vlcj.player.base.MediaPlayer mp, long newTime) {
                deliver(Event.TimeChanged, newTime);
            }
        });
    }

    private void deliver(int type, long time) {
        mainHandler.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(type, time));
        });
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
        if (media != null) {
            player.media().prepare(media.mrl, media.options.toArray(new String[0]));
        }
    }

    public void play() {
        player.controls().play();
    }

    public void pause() {
        player.controls().setPause(true);
    }

    public void stop() {
        player.controls().stop();
    }

    public boolean isPlaying() {
        return player.status().isPlaying();
    }

    public long getLength() {
        return player.status().length();
    }

    public void setTime(long time) {
        player.controls().setTime(time);
    }

    public TrackDescription[] getAudioTracks() {
        return describe(player.audio().trackDescriptions());
    }

    public int getAudioTrack() {
        return player.audio().track();
    }

    public boolean setAudioTrack(int id) {
        return player.audio().setTrack(id) == 0;
    }

    public TrackDescription[] getSpuTracks() {
        return describe(player.subpictures().trackDescriptions());
    }

    public boolean setSpuTrack(int id) {
        return player.subpictures().setTrack(id) == 0;
    }

    public void setAspectRatio(String aspect) {
        player.video().setAspectRatio(aspect);
    }

    // No surface here: video goes to libVLC's dummy output.
    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager, boolean subtitles, boolean textureView) {
    }

    /**
     * The body is empty in this stub, unlike libVLC for Android, where this detaches the video
     * views that attachViews set up.
     */
    public void detachViews() {
    }

    public void release() {
        player.release();
    }

    private static TrackDescription[] describe(List<uk.co.caprica.vlcj.player.base.TrackDescription> list) {
        TrackDescription[] out = new TrackDescription[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new TrackDescription(list.get(i).id(), list.get(i).description());
        }
        return out;
    }
}
