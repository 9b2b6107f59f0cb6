/*
 * Stand-in for libVLC's MediaPlayer. It decodes and draws nothing: play() checks that the source
 * opens (else EncounteredError), then sends Playing and, where the length is known, LengthChanged.
 * While playing, the time follows the main looper's clock times the rate (TimeChanged), and
 * EndReached comes at the length. Tracks, delay, chapter and equalizer are only kept. Events
 * arrive on the main looper.
 */
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    /**
     * Only these seven types exist here. libVLC also sends others, such as Opening, Buffering and
     * PositionChanged, which a listener never gets from this stub.
     */
    public static class Event {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Stopped = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;
        public static final int TimeChanged = 6;
        public static final int LengthChanged = 7;

        public final int type;
        private final long value;

        Event(int type, long value) {
            this.type = type;
            this.value = value;
        }

        public long getTimeChanged() {
            return value;
        }

        public long getLengthChanged() {
            return value;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /**
     * libVLC has more scale types than these three, for example SURFACE_FIT_SCREEN and
     * SURFACE_ORIGINAL.
     */
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FILL, SURFACE_16_9 }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Chapter {
        public final String name;

        Chapter(String name) {
            this.name = name;
        }
    }

    public static class Equalizer {
        final int preset;

        private Equalizer(int preset) {
            this.preset = preset;
        }

        /**
         * Keeps only the preset index. libVLC's createFromPreset builds a native equalizer with
         * that preset's band amplifications.
         */
        public static Equalizer createFromPreset(int index) {
            return new Equalizer(index);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private Media.Opened opened;
    private boolean playing;
    private long timeMs, lengthMs, baseUptime;
    private float rate = 1f;
    private int audioTrack = -1, spuTrack = -1, chapter = -1;
    private long spuDelayUs;
    private Equalizer equalizer;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    private final List<TrackDescription> spuTracks = new ArrayList<>();
    private VLCVideoLayout layout;
    private View videoView;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            boolean end;
            long t;
            synchronized (MediaPlayer.this) {
                if (!playing) return;
                t = currentTime();
                end = lengthMs > 0 && t >= lengthMs;
                if (end) {
                    t = lengthMs;
                    playing = false;
                }
                timeMs = t;
                baseUptime = SystemClock.uptimeMillis();
            }
            send(Event.TimeChanged, t);
            if (end) send(Event.EndReached, 0);
            else main.postDelayed(this, 250);
        }
    };

    /**
     * The LibVLC argument is ignored. libVLC builds its native player from it.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(Media media) {
        stopInternal();
        this.media = media;
        lengthMs = 0;
        audioTrack = -1;
        spuTrack = -1;
        spuTracks.clear();
    }

    public void play() {
        synchronized (this) {
            if (media == null || playing) return;
            if (opened == null) {
                opened = media.open();
                if (opened == null) {
                    post(Event.EncounteredError, 0);
                    return;
                }
                lengthMs = opened.lengthMs;
                if (opened.audio != null) audioTrack = 1;
            }
            playing = true;
            baseUptime = SystemClock.uptimeMillis();
        }
        post(Event.Playing, 0);
        if (lengthMs > 0) post(Event.LengthChanged, lengthMs);
        main.removeCallbacks(tick);
        main.postDelayed(tick, 250);
    }

    public void pause() {
        synchronized (this) {
            if (!playing) return;
            timeMs = currentTime();
            playing = false;
        }
        main.removeCallbacks(tick);
        post(Event.Paused, 0);
    }

    public void stop() {
        synchronized (this) {
            if (!stopInternal()) return;
        }
        post(Event.Stopped, 0);
    }

    private boolean stopInternal() {
        main.removeCallbacks(tick);
        boolean was = playing || opened != null;
        playing = false;
        opened = null;
        timeMs = 0;
        return was;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized void setTime(long time) {
        timeMs = Math.max(0, lengthMs > 0 ? Math.min(time, lengthMs) : time);
        baseUptime = SystemClock.uptimeMillis();
    }

    public synchronized void setRate(float rate) {
        if (playing) timeMs = currentTime();
        baseUptime = SystemClock.uptimeMillis();
        this.rate = rate;
    }

    private long currentTime() {
        return timeMs + (long) ((SystemClock.uptimeMillis() - baseUptime) * rate);
    }

    /**
     * The scale is stored and never read, so it changes nothing on screen. libVLC resizes the
     * video to the chosen scale.
     */
    public synchronized void setVideoScale(ScaleType type) {
        scale = type;
    }

    /** Null when the source has no audio stream that could be read, as libVLC returns. */
    public synchronized TrackDescription[] getAudioTracks() {
        if (opened == null || opened.audio == null) return null;
        return new TrackDescription[] { new TrackDescription(1, "Piste 1 - " + opened.audio) };
    }

    public synchronized boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        return spuTracks.isEmpty() ? null : spuTracks.toArray(new TrackDescription[0]);
    }

    public synchronized boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    /** Type 0 is a subtitle file, the only kind listed. */
    public synchronized boolean addSlave(int type, Uri uri, boolean select) {
        if (type != 0) return false;
        int id = spuTracks.size() + 1;
        spuTracks.add(new TrackDescription(id, uri.getLastPathSegment()));
        if (select) spuTrack = id;
        return true;
    }

    public synchronized long getSpuDelay() {
        return spuDelayUs;
    }

    public synchronized boolean setSpuDelay(long delay) {
        spuDelayUs = delay;
        return true;
    }

    /** No chapters are found in any source; null, as libVLC returns for none. */
    public Chapter[] getChapters(int title) {
        return null;
    }

    public synchronized void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public synchronized boolean setEqualizer(Equalizer equalizer) {
        this.equalizer = equalizer;
        return true;
    }

    /** Puts the view that would show the video into the layout: a TextureView, or a SurfaceView. */
    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles, boolean textureView) {
        onMain(() -> {
            detach();
            layout = surfaceFrame;
            videoView = textureView ? new BlankTextureView(surfaceFrame) : new SurfaceView(surfaceFrame.getContext());
            surfaceFrame.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }

    public void detachViews() {
        onMain(this::detach);
    }

    private void detach() {
        if (layout != null && videoView != null) layout.removeView(videoView);
        layout = null;
        videoView = null;
    }

    public void release() {
        stop();
        detachViews();
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    private void post(int type, long value) {
        main.post(() -> send(type, value));
    }

    private void send(int type, long value) {
        EventListener l = listener;
        if (l != null) l.onEvent(new Event(type, value));
    }

    /** Nothing is drawn, so the frame it gives is a black picture of its size. */
    private static final class BlankTextureView extends TextureView {
        BlankTextureView(View parent) {
            super(parent.getContext());
            // Transparent, so the layout's own background shows where the video would be.
            setAlpha(0f);
        }

        @Override
        public Bitmap getBitmap(int width, int height) {
            Bitmap b = super.getBitmap(width, height);
            if (b != null || width <= 0 || height <= 0) return b;
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.BLACK);
            return b;
        }
    }
}
