package de.talrolor.haveltec.ilockit.common.dependencyinjection;

import android.app.Activity;

/**
 * Composition root of one controller (Activity), built on the application-wide one.
 */
public class ControllerCompositionRoot {

    private final CompositionRoot compositionRoot;
    private final Activity activity;

    public ControllerCompositionRoot(CompositionRoot compositionRoot, Activity activity) {
        this.compositionRoot = compositionRoot;
        this.activity = activity;
    }
}
