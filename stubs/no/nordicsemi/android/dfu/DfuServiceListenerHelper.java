package no.nordicsemi.android.dfu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DFU library (it talks to a device over Android's Bluetooth, which Robolectric
 * connects to nothing), written from the app's calls. Keeps the progress listeners that
 * DfuBaseService reports to; a listener registered twice hears each step once.
 */
public final class DfuServiceListenerHelper {

    private static final List<DfuProgressListener> listeners = new ArrayList<>();

    private DfuServiceListenerHelper() {
    }

    public static void registerProgressListener(Context context, DfuProgressListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterProgressListener(Context context, DfuProgressListener listener) {
        listeners.remove(listener);
    }

    /** A copy, so a listener may unregister while it is told. */
    static List<DfuProgressListener> listeners() {
        return new ArrayList<>(listeners);
    }
}
