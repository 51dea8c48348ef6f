/*
 * Stand-in for libvlc-all's LibVLC on this JVM (libvlc-all holds only Android's native libraries):
 * one libVLC instance of Debian's libVLC, reached through vlcj. On a device libvlc-all takes its place.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;

public class LibVLC {
    final MediaPlayerFactory factory;

    /**
     * The Context is ignored here; libvlc-all's LibVLC uses it.
     */
    public LibVLC(Context context, List<String> options) {
        List<String> args = new ArrayList<>();
        for (String option : options) {
            if (!option.isEmpty()) args.add(option);
        }
        // This machine has neither screen nor sound device: the last --vout/--aout wins.
        args.add("--vout=dummy");
        args.add("--aout=dummy");
        factory = new MediaPlayerFactory(args);
    }

    public void release() {
        factory.release();
    }
}
