package de.talrolor.haveltec.ilockit.screens.common.navigationDrawer;

import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenu;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenuAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * View contract for the navigation drawer shell: the drawer list, its toggle, the content frame
 * and a progress dialog. Listeners receive the drawer state when it is fully open or closed.
 */
public interface BaseNavDrawerViewMvc extends ObservableViewMvc<BaseNavDrawerViewMvc.Listener> {

    interface Listener {
        void onDrawerStateChanged(DrawerState drawerState);
    }

    void initAdapter(ArrayList<NavigationMenu> list, List<Lock> locks);

    NavigationMenuAdapter getAdapter();

    void drawerToggleSyncState();

    void drawerToggleOnConfigurationChanged(Configuration newConfig);

    boolean drawerToggleOnOptionsItemSelected(MenuItem item);

    void closeDrawers();

    void setContentView(int layoutResID);

    void setContentView(View view);

    void setContentView(View view, ViewGroup.LayoutParams params);

    void updateLockName(int position);

    void showProgress(String message);

    void hideProgress();
}
