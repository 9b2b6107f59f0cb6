/*
 * Stand-in for libVLC's LibVLC (the real engine loads Android native libraries and cannot run on
 * the JVM). It only keeps the options it was built with; nothing is decoded.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = new ArrayList<>(options);
    }

    public void release() {
    }
}
