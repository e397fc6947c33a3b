/*
 * Shows one row of the navigation drawer in one of three layouts chosen once at construction: a
 * menu entry, a lock entry or the add-lock entry. Only the widgets of the chosen layout are looked
 * up, so each instance must be bound only with its matching bind method; the other method would
 * dereference fields that stay null. Lock rows highlight the lock whose id matches the app's
 * current lock, and menu rows turn their label back into a MenuItems value when clicked. Clicks
 * are forwarded to every registered listener, and setSelectedMenuItem and unsetMenuItem toggle the
 * highlight and the item those listeners receive.
 */
package de.talrolor.haveltec.ilockit.screens.menu;

import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

/**
 * Adapter für die Ansicht im Navigationsmenu
 *
 */
public class NavigationMenuAdapterViewMvcImpl extends BaseObservableViewMvc<NavigationMenuAdapterViewMvc.Listener> implements NavigationMenuAdapterViewMvc {

    /**
     * Tag for the debug line in bindLockList, the fully qualified class name.
     */
    private static final String LOG_TAG = NavigationMenuAdapterViewMvcImpl.class.getName();

    /**
     * Widgets of the three layouts; only the group of the MenuViewType given to the constructor is
     * assigned, all others remain null for the life of the instance.
     */
    private ConstraintLayout constraintLayout;
    private View container, viewTextSub, viewLockName, viewAddLock;
    private TextView textViewHeader, textViewSub, textViewLockName, textViewAddLock, textViewHeaderLockList;
    private ImageView imageViewIcon, imageViewDivider, imageViewAddLock;
    private ImageView seperator;

    /**
     * Set only by setSelectedMenuItem and never cleared, so it is null until then and is sent as
     * the second argument of every onMenuItemClicked from this row.
     */
    private MenuItems selectedItem;

    public MenuItems getSelectedItem() {
        return selectedItem;
    }

    /**
     * Konstruktor
     * je nach MenuViewType, werden die entsprechenden Items eingeblendet
     *
     * @param layoutInflater
     * @param parent
     * @param menuViewType einer der Items MENU_LIST, LOCK_LIST, ADD_LOCK
     */
    public NavigationMenuAdapterViewMvcImpl(LayoutInflater layoutInflater, ViewGroup parent, MenuViewType menuViewType) {
        // Each case inflates with attachToRoot false, so the row gets layout params from parent
        // without being added to it, and stores it as root before any widget lookup.
        switch (menuViewType) {
            case MENU_LIST:
                setRootView(layoutInflater.inflate(R.layout.navigation_drawer_list_item_header_and_sub, parent, false));
                textViewHeader = findViewById(R.id.navigation_drawer_list_item_headtext_tv);
                textViewSub = findViewById(R.id.navigation_drawer_list_item_subtext_tv);
                viewTextSub = findViewById(R.id.navigation_drawer_list_item_subtext_view);
                imageViewIcon = findViewById(R.id.navigation_drawer_list_item_icon_iv);
                imageViewDivider = findViewById(R.id.navigation_drawer_list_item_header_and_sub_divider_iv);
                constraintLayout = findViewById(R.id.container);
                break;

            case LOCK_LIST:
                setRootView(layoutInflater.inflate(R.layout.navigation_drawer_list_item_locks, parent, false));
                textViewLockName = findViewById(R.id.navigation_drawer_list_item_locks_name_tv);
                viewLockName = findViewById(R.id.navigation_drawer_list_item_locks_name_view);
                container = findViewById(R.id.navigation_drawer_list_item_locks_name_bg_view);
                textViewHeaderLockList = findViewById(R.id.navigation_drawer_list_item_locks_header_tv);
                break;

            case ADD_LOCK:
                setRootView(layoutInflater.inflate(R.layout.navigation_drawer_list_item_add_lock, parent, false));
                textViewAddLock = findViewById(R.id.navigation_drawer_list_item_add_lock_tv);
                imageViewAddLock = findViewById(R.id.navigation_drawer_list_item_add_lock_iv);
                viewAddLock = findViewById(R.id.navigation_drawer_list_item_add_lock_view);
                seperator = findViewById(R.id.seperator);
                break;
        }
    }

    /**
     * Initialisiert das Adapter für die Locks
     *
     * @param lock     instanz
     * @param position der Liste
     */
    @Override
    public void bindLockList(final Lock lock, int position) {
        // A non-null nickname wins even when it is empty; only a null nickname falls back to the
        // lock's name.
        if (lock.getNickName() == null) {
            textViewLockName.setText(lock.getName());
        } else {
            textViewLockName.setText(lock.getNickName());
        }

        // Only the first row shows the list header; a reused row is set either way.
        if (position > 0) {
            textViewHeaderLockList.setVisibility(View.GONE);
        } else {
            textViewHeaderLockList.setVisibility(View.VISIBLE);
        }

        // Logs the id of the app's current lock next to this row's id, the same two values
        // compared below.
        Log.d(LOG_TAG, "bindLockList: " + StartApplication.getLock().getId() + " " + lock.getId());
        // Achtung hier wird nur die ID verglichen!
        if (StartApplication.getLock().getId() == lock.getId()) {
            container.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
            textViewLockName.setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            container.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            textViewLockName.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        }

        // The listener captures the lock of this bind call, so after rebinding a reused row a
        // click reports the id of the lock bound last, once to each listener.
        viewLockName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onLockSwitchedClicked(lock.getId());
                }
            }
        });
    }

    /**
     * Initialisiert den Navigation Menü Adapter
     *
     * @param navigationMenu
     * @param isILockITPlus   wenn gesetzt, bleibt der Trenner beim Einstellungen-Eintrag ausgeblendet
     */
    @Override
    public void bindMenuList(NavigationMenu navigationMenu, boolean isILockITPlus) {
        // The divider starts hidden; it becomes visible below Settings only when isILockITPlus
        // is false, and always below Logbook and Email support.
        imageViewDivider.setVisibility(View.INVISIBLE);

        // Labels are matched against localized string resources, so getSubText must return exactly
        // the resource text; for example a row labelled with R.string.help matches none of the
        // three checks and its divider stays invisible.
        if (isILockITPlus) {
            if (navigationMenu.getSubText().equals(getContext().getString(R.string.settings))) {
                imageViewDivider.setVisibility(View.INVISIBLE);
            }

        } else {
            if (navigationMenu.getSubText().equals(getContext().getString(R.string.settings))) {
                imageViewDivider.setVisibility(View.VISIBLE);
            }
        }

        // Logbook and email support labels are mutually exclusive, so the else-if only skips a
        // comparison that could not match.
        if (navigationMenu.getSubText().equals(getContext().getString(R.string.logbook))) {
            imageViewDivider.setVisibility(View.VISIBLE);
        }

        else if (navigationMenu.getSubText().equals(getContext().getString(R.string.email_support))) {
            imageViewDivider.setVisibility(View.VISIBLE);
        }

        // Icon and label both come from the NavigationMenu entry, and the label shown here is what
        // the click handler compares later.
        imageViewIcon.setImageDrawable(navigationMenu.getIcon());
        textViewSub.setText(navigationMenu.getSubText());


        // On each click the shown label is compared with ten string resources in turn; the first
        // match sends its MenuItems value with the current selectedItem, and continue skips the
        // remaining checks for that listener.
        viewTextSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    // For example a label equal to R.string.home sends HOME; a label matching no
                    // resource sends nothing to any listener.
                    if (textViewSub.getText().equals(getContext().getString(R.string.home))) {
                        listener.onMenuItemClicked(MenuItems.HOME, getSelectedItem());
                        continue;
                    }

                    if (textViewSub.getText().equals(getContext().getString(R.string.settings))) {
                        listener.onMenuItemClicked(MenuItems.SETTINGS, getSelectedItem());
                        continue;
                    }

                    if (textViewSub.getText().equals(getContext().getString(R.string.help))) {
                        listener.onMenuItemClicked(MenuItems.HELP, getSelectedItem());
                        continue;
                    }

                    if (textViewSub.getText().equals(getContext().getString(R.string.email_support))) {
                        listener.onMenuItemClicked(MenuItems.SUPPORT, getSelectedItem());
                        continue;
                    }

                    if (textViewSub.getText().equals(getContext().getString(R.string.check_for_updates))) {
                        listener.onMenuItemClicked(MenuItems.UPDATE_CHECK, getSelectedItem());
                        continue;
                    }

                    if (textViewSub.getText().equals(getContext().getString(R.string.info))) {
                        listener.onMenuItemClicked(MenuItems.INFO, getSelectedItem());
                        continue;
                    }

                    if (textViewSub.getText().equals(getContext().getString(R.string.exit))) {
                        listener.onMenuItemClicked(MenuItems.EXIT, getSelectedItem());
                        continue;
                    }

                    if (textViewSub.getText().equals(getContext().getString(R.string.logbook))) {
                        listener.onMenuItemClicked(MenuItems.LOGBOOK, getSelectedItem());
                        continue;
                    }

                    if (textViewSub.getText().equals(getContext().getString(R.string.lizenz_credits))) {
                        listener.onMenuItemClicked(MenuItems.LICENSE, getSelectedItem());
                        continue;
                    }

                    // Last check in the chain, so no continue is needed; the loop moves to the
                    // next listener either way.
                    if (textViewSub.getText().equals(getContext().getString(R.string.activity_live_tracking))) {
                        listener.onMenuItemClicked(MenuItems.LIVE_TRACKING, getSelectedItem());
                    }
                }
            }
        });
    }

    /**
     * Initialisiert das Adapter AddLock
     *
     * @param addLockRowOffset bei 0 wird die Ansicht ausgeblendet
     */
    @Override
    public void bindAddLockView(int addLockRowOffset) {
        // With an offset of 0 the whole row, separator included, is hidden and no click listener
        // is registered; otherwise the row is shown again.
        if (addLockRowOffset == 0) {
            imageViewAddLock.setVisibility(View.GONE);
            textViewAddLock.setVisibility(View.GONE);
            viewAddLock.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);

        } else {
            imageViewAddLock.setVisibility(View.VISIBLE);
            textViewAddLock.setVisibility(View.VISIBLE);
            viewAddLock.setVisibility(View.VISIBLE);
            seperator.setVisibility(View.VISIBLE);
            // A fresh listener is set each time the row is shown; a row hidden with offset 0 keeps
            // any listener set earlier, but a GONE view receives no clicks.
            viewAddLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback carries no data, each registered listener is told only that the
                    // add row was tapped.
                    for (Listener listener : getListeners()) {
                        listener.onAddNewILockItClicked();
                    }
                }
            });
        }
    }

    /**
     * Selektiert den Menü Punkt das aktuelle Fragment
     *
     * @param menuItems
     */
    @Override
    public void setSelectedMenuItem(MenuItems menuItems) {
        // The underline is OR-ed into the existing paint flags so other flags survive, and
        // setSelected lets state-list drawables on the label's container show the selected state.
        selectedItem = menuItems;
        textViewSub.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        textViewSub.setPaintFlags(textViewSub.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        viewTextSub.setSelected(true);
    }

    /**
     * Stellt Darstellung zurück
     */
    @Override
    public void unsetMenuItem() {
        // Resets the label to black rather than to its previous colour, and leaves selectedItem as
        // it was, so later clicks still report the item set last.
        textViewSub.setTextColor(getContext().getResources().getColor(android.R.color.black));
        // Clears only the underline that setSelectedMenuItem added.
        textViewSub.setPaintFlags(textViewSub.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        viewTextSub.setSelected(false);
    }
}
