package de.talrolor.haveltec.ilockit.screens.menu;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

/**
 * View contract for one row of the drawer list: a lock, the "add lock" row or a menu entry.
 */
public interface NavigationMenuAdapterViewMvc extends ObservableViewMvc<NavigationMenuAdapterViewMvc.Listener> {

    interface Listener {
        void onLockSwitchedClicked(int lockId);

        void onAddNewILockItClicked();

        void onMenuItemClicked(MenuItems selectedMenuItem, MenuItems activeMenuItem);
    }

    void bindLockList(Lock lock, int position);

    void bindMenuList(NavigationMenu navigationMenu, boolean isILockITPlus);

    void bindAddLockView(int addLockRowOffset);

    void setSelectedMenuItem(MenuItems menuItems);

    void unsetMenuItem();
}
