/*
 * Gives activities a shared frame: a base layout whose toolbar serves as the action bar, with
 * every setContentView call redirected into the layout's content area. Each activity also gets a
 * composition root, built lazily on top of the application's root.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.common.dependencyinjection.ControllerCompositionRoot;

public class BaseActivity extends AppCompatActivity {

    private ControllerCompositionRoot controllerCompositionRoot;

    private BaseViewMvcImpl baseViewMvc;

    /**
     * Created on the first call and reused afterwards, so each activity holds one root that wraps
     * the application-wide one.
     */
    protected ControllerCompositionRoot getCompositionRoot() {
        if (controllerCompositionRoot == null) {
            controllerCompositionRoot = new ControllerCompositionRoot(((StartApplication) getApplication()).getCompositionRoot(),
                    this);
        }
        return controllerCompositionRoot;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseViewMvc = new BaseViewMvcImpl(LayoutInflater.from(this), null);
        setSupportActionBar(baseViewMvc.getToolbar());

        // super is needed here because this class's own setContentView overloads put views into
        // the frame inside the base layout, not into the window.
        super.setContentView(baseViewMvc.getRootView());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the action bar created from the toolbar exists before the up
        // arrow is enabled.
        baseViewMvc.initSupportActionBar(getSupportActionBar());
    }

    @Override
    public void setContentView(int layoutResID) {
        // baseViewMvc exists only after onCreate, so subclasses must call this after
        // super.onCreate.
        baseViewMvc.setContentView(layoutResID);
    }
    public void setContentView(View view){
        baseViewMvc.setContentView(view);

    }
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like back, and returning true marks the event as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        baseViewMvc.setContentView(view, params);
    }
    protected void setToolbarText(String title, String subTitle){
        baseViewMvc.setToolbarText(getSupportActionBar(),title, subTitle);
    }
    protected void hideToolbar(){
        baseViewMvc.hideToolbar();
    }


}
