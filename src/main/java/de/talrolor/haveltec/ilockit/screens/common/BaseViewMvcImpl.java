/*
 * Builds the base activity view. It inflates a layout holding a toolbar and a frame, and wraps the
 * toolbar in a ToolbarViewMvc that sets its title color. Content views are added into the frame
 * with full-size layout params.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.toolbar.ToolbarViewMvc;

/**
 * This represents an MVC View for the Base activity.
 */
public class BaseViewMvcImpl extends BaseViewMvc implements ViewMvc {

    private Toolbar toolbar;
    private FrameLayout viewStub;
    private final ToolbarViewMvc toolbarViewMvc;


    public BaseViewMvcImpl(LayoutInflater inflater,
                           ViewGroup parent){

        // The root must be set first because findViewById searches under it. The ToolbarViewMvc
        // must exist before initToolbar uses it.
        inflateRootLayout(inflater, parent);
        toolbar = findViewById(R.id.toolbar);
        toolbarViewMvc = new ToolbarViewMvc(inflater, toolbar);
        initToolbar();
        viewStub = findViewById(R.id.frameLayout);
    }

    private void initToolbar(){
        toolbarViewMvc.setTitleTextColor(getContext().getResources().getColor(R.color.white));

    }

    public void setToolbarText(ActionBar supportActionBar, String title, String subtitle){
        if (subtitle!= null){
        toolbarViewMvc.setToolbarText(supportActionBar, title, subtitle);
        }else
        {
            toolbarViewMvc.setToolbarText(supportActionBar, title, null);
        }
    }

    public void hideToolbar(){
        toolbarViewMvc.hideToolbar();
    }

    private void inflateRootLayout(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so the caller decides where the root goes. With a null parent, no
        // layout params are taken from a parent.
        View rootView = inflater.inflate(R.layout.activity_base, parent, false);
        setRootView(rootView);
    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    /**
     * Expects the action bar that was created from this toolbar, and that action bar must not be
     * null.
     */
    public void initSupportActionBar(ActionBar supportActionBar){

        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
    }
    /**
     * If the layout has no frameLayout view, each setContentView overload does nothing. Each call
     * appends a child and leaves earlier children in place.
     */
    public void setContentView(int layoutId) {
        if (viewStub != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The layout is inflated against the frame without attaching, then added with
            // match-parent params. The content therefore fills the frame whatever size its own
            // root declares.
            View child = inflater.inflate(layoutId, viewStub, false);
            viewStub.addView(child,params);
        }
    }

    public void setContentView(View view) {
        if (viewStub != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewStub.addView(view,params);
        }
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (viewStub != null) {
            viewStub.addView(view,params);
        }
    }

}
