package de.talrolor.haveltec.ilockit.screens.common;

import android.content.Context;
import android.view.View;

/**
 * This represents an abstract MVC View.
 */
public abstract class BaseViewMvc implements ViewMvc {
    /**
     * Null until a subclass calls setRootView. getContext and findViewById fail before then, so
     * constructors must inflate first.
     */
    private View rootView;

    /**
     *
     * @return a root View of this MVC View
     */
    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     *
     * @return a context of MVC View
     */
    protected Context getContext(){
        return getRootView().getContext();
    }

    /**
     * Sets a root (top level) View of the current MVC view.
     *
     * @param rootView the top level View
     */
    protected void setRootView(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Finds the first view with the given ID in the root view hierarchy,
     * or {@code null} if there is no matching view.
     *
     * @param id ID to search for
     * @return first view with the given ID under the root view
     */
    protected <T extends View> T findViewById(int id){
        // The return type is inferred from the call site. Asking for the wrong view type throws
        // ClassCastException there.
        return getRootView().findViewById(id);
    }


}
