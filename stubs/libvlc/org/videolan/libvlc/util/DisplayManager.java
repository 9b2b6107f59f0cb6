/*
 * Stand-in for libVLC's DisplayManager, which the app never builds (it passes null).
 */
package org.videolan.libvlc.util;

public class DisplayManager {
}
