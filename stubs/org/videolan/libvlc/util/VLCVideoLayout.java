/*
 * Stand-in for libvlc-all's VLCVideoLayout on this JVM: the FrameLayout that the layout holds for
 * VLC's video. On a device libvlc-all takes its place.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    /**
     * Holds no video surfaces, unlike libVLC's.
     */
    public VLCVideoLayout(Context context) {
        super(context);
    }

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
