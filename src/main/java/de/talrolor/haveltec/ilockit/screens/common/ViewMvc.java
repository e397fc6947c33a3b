package de.talrolor.haveltec.ilockit.screens.common;

import android.view.View;

/**
 * An MVC View: wraps the View hierarchy of one screen or screen part.
 */
public interface ViewMvc {

    /**
     * @return the root View of this MVC View
     */
    View getRootView();
}
