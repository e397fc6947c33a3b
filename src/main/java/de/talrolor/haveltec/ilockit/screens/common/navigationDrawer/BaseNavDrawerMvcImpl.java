/*
 * Inflates the navigation drawer layout and holds its drawer, content frame, menu list and a
 * non-cancelable progress dialog for the owning activity. The activity routes its content views
 * into the frame and its lifecycle calls into the ActionBarDrawerToggle. The toggle's slide
 * callback reports fully open or fully closed states to listeners. The list adapter is created
 * only when initAdapter is called.
 */
package de.talrolor.haveltec.ilockit.screens.common.navigationDrawer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenu;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenuAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base NavDrawer implementation
 */
public class BaseNavDrawerMvcImpl extends BaseObservableViewMvc<BaseNavDrawerViewMvc.Listener> implements BaseNavDrawerViewMvc {

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Content frame that receives the owning screen's views through the setContentView methods.
     */
    private FrameLayout viewStub;
    private RecyclerView recyclerView;
    private NavigationMenuAdapter adapter;
    private ProgressDialog progressDialog;

    public BaseNavDrawerMvcImpl(LayoutInflater layoutInflater, ViewGroup parent) {
        setRootView(layoutInflater.inflate(R.layout.navigation_drawer, parent, false));

        viewStub = findViewById(R.id.frameLayout);
        drawerLayout = findViewById(R.id.navigation_drawer_layout);
        recyclerView = findViewById(R.id.navigation_drawer_list_rv);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);

        // The root view's context is cast to Activity, so the LayoutInflater passed in must come
        // from an Activity, as it does in BaseNavDrawerActivity. The two 0 arguments are the open
        // and close description resources.
        drawerToggle = new ActionBarDrawerToggle((Activity) getContext(),
                drawerLayout, 0, 0) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                DrawerState newState = null;

                // Only the exact offsets 0 and 1 produce a state, so listeners hear only fully
                // closed or fully open. A partial slide such as 0.5 reports nothing.
                if (slideOffset == 0) {
                    newState = DrawerState.CLOSE;
                } else if (slideOffset == 1) {
                    newState = DrawerState.OPEN;
                }

                if (newState != null) {
                    for (BaseNavDrawerViewMvc.Listener listener : getListeners()) {
                        listener.onDrawerStateChanged(newState);
                    }
                }

                // The super call keeps the toggle's own icon animation in step with the slide.
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void initAdapter(ArrayList<NavigationMenu> list, List<Lock> locks) {
        // Each call builds a new adapter and replaces the previous one on the list.
        adapter = new NavigationMenuAdapter(getContext(), (Activity) getContext(), list, locks);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public NavigationMenuAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void drawerToggleSyncState() {
        drawerToggle.syncState();
    }

    @Override
    public void drawerToggleOnConfigurationChanged(Configuration newConfig) {
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean drawerToggleOnOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    @Override
    public void setContentView(int layoutResID) {
        if (viewStub != null) {
            // The layout is inflated against the frame without attaching it and then added with
            // MATCH_PARENT params, which override the params of the layout's root.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View rootView = inflater.inflate(layoutResID, viewStub, false);
            viewStub.addView(rootView, lp);
        }
    }

    @Override
    public void setContentView(View view) {
        if (viewStub != null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewStub.addView(view, lp);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (viewStub != null) {
            viewStub.addView(view, params);
        }
    }

    @Override
    public void updateLockName(int position) {
        // Requires initAdapter to have run; adapter is null before that.
        adapter.updateLockName(position);
    }

    @Override
    public void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // Dismissing only when showing lets this be called from both onStop and the sign-out error
        // path, even when no dialog is up.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
