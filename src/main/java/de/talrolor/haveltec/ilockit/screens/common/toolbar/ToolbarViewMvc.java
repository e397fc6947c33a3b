package de.talrolor.haveltec.ilockit.screens.common.toolbar;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.talrolor.haveltec.ilockit.screens.common.BaseViewMvc;

/**
 * MVC View of the shared toolbar. Title and subtitle go through the action bar the toolbar was set
 * up as.
 */
public class ToolbarViewMvc extends BaseViewMvc {

    private final Toolbar toolbar;

    public ToolbarViewMvc(LayoutInflater inflater, Toolbar toolbar) {
        this.toolbar = toolbar;
        setRootView(toolbar);
    }

    public void setTitleTextColor(int color) {
        toolbar.setTitleTextColor(color);
    }

    /**
     * A null subtitle removes the subtitle line.
     */
    public void setToolbarText(ActionBar supportActionBar, String title, String subtitle) {
        supportActionBar.setTitle(title);
        supportActionBar.setSubtitle(subtitle);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }
}
