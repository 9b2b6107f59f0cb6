/*
 * Stand-in for libVLC's Media: a source given by Uri or by file descriptor. open() checks that
 * the source can be read, as the real engine would when it starts, and reads the length and the
 * audio stream of a WAV / AIFF / AU file with javax.sound.sampled. Nothing is decoded.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class Media {
    private final Uri uri;
    private final FileDescriptor fd;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
        this.fd = null;
    }

    public Media(LibVLC libVLC, FileDescriptor fd) {
        this.uri = null;
        this.fd = fd;
    }

    public void release() {
    }

    /** What open() found: the length in ms (0 when unknown) and the audio stream, if any. */
    static final class Opened {
        long lengthMs;
        String audio;
    }

    /** Returns null when the source cannot be opened. */
    Opened open() {
        Opened o = new Opened();
        try {
            if (fd != null) {
                if (!fd.valid()) return null;
                // The descriptor belongs to the caller, so the stream is not closed here.
                readAudio(new BufferedInputStream(new FileInputStream(fd)), o);
                return o;
            }
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                try {
                    return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? o : null;
                } finally {
                    conn.disconnect();
                }
            }
            if (scheme != null && !"file".equals(scheme)) return null;
            File f = new File(uri.getPath());
            if (!f.isFile() || !f.canRead()) return null;
            try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
                readAudio(in, o);
            }
            return o;
        } catch (IOException e) {
            return null;
        }
    }

    private static void readAudio(InputStream in, Opened o) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
            float rate = format.getFormat().getFrameRate();
            if (format.getFrameLength() > 0 && rate > 0) o.lengthMs = (long) (format.getFrameLength() * 1000L / rate);
            o.audio = format.getType() + " " + (int) format.getFormat().getSampleRate() + " Hz";
        } catch (Exception e) {
            // Not a format that javax.sound.sampled reads: length and audio stay unknown.
        }
    }
}
