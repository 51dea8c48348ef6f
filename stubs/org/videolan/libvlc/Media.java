/*
 * Stand-in for libvlc-all's Media on this JVM: the address and the per-media options that
 * MediaPlayer hands to Debian's libVLC through vlcj. On a device libvlc-all takes its place.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final String mrl;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        mrl = uri.toString();
    }

    public void addOption(String option) {
        options.add(option);
    }

    /**
     * Frees no native media here.
     */
    public void release() {
    }
}
