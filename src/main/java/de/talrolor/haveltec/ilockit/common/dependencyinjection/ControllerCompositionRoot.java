package de.talrolor.haveltec.ilockit.common.dependencyinjection;

import android.app.Activity;

/**
 * Composition root of one controller (Activity). Like the application-wide one, it holds no
 * shared objects yet.
 */
public class ControllerCompositionRoot {

    public ControllerCompositionRoot(CompositionRoot compositionRoot, Activity activity) {
    }
}
