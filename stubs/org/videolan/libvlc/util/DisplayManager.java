/*
 * Stand-in for libvlc-all's DisplayManager on this JVM: there is no display to manage, as video
 * goes to libVLC's dummy output. On a device libvlc-all takes its place.
 */
package org.videolan.libvlc.util;

import android.app.Activity;

import androidx.lifecycle.LiveData;

public class DisplayManager {
    /**
     * Every argument is ignored here.
     */
    public DisplayManager(Activity activity, LiveData<?> selectedRender, boolean textureView,
                          boolean cloneMode, boolean benchmark) {
    }
}
