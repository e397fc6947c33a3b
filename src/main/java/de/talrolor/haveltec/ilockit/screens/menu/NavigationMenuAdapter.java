/*
 * Drives the navigation drawer list. Rows for the stored locks come first, then one "add lock" row
 * if the lock list was non-empty at construction, then the menu entries. Each row's view object
 * reports taps back to this adapter, which either switches the active lock, starts lock setup, or
 * opens another screen and finishes the current one. A switch runs through a database task whose
 * callback installs the new device, restarts LEService, rebuilds the menu for the new lock's
 * features and reconnects once Bluetooth is enabled. The hosting activity must be a
 * BaseNavDrawerActivity, because the adapter casts it to close the drawer and to report a lock
 * switch.
 */
package de.talrolor.haveltec.ilockit.screens.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.idevicesinc.sweetblue.utils.BleSetupHelper;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.GpsSubscriptionLicenseHelper;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.UtilsNavigator;
import de.talrolor.haveltec.ilockit.screens.about.AboutActivity;
import de.talrolor.haveltec.ilockit.screens.about.license.LicenseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.help.HelpActivity;
import de.talrolor.haveltec.ilockit.screens.help.support.SupportActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.livetracking.LiveTrackingActivity;
import de.talrolor.haveltec.ilockit.screens.logbook.LogbookActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllLocks;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateAll;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateAndGetNew;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.ZonedDateTime;

public class NavigationMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NavigationMenuAdapterViewMvc.Listener {
    /**
     * View type codes that getItemViewType returns and that onCreateViewHolder and
     * onBindViewHolder match on; setMenu also stamps VIEW_TYPE_MENU_LIST onto each NavigationMenu
     * entry.
     */
    private static final int VIEW_TYPE_LOCK = 0;
    private static final int VIEW_TYPE_MENU_LIST = 1;
    private static final int VIEW_TYPE_ADD_LOCK = 2;
    private static final String LOG_TAG = NavigationMenuAdapter.class.getName();


    /**
     * Stored locks shown at the top of the list; updateLockName replaces the whole list.
     */
    private List<Lock> lockList;
    /**
     * -1 means an "add lock" row follows the lock rows and adds one to the item count; 0 means
     * there is no such row.
     */
    private int addLockRowOffset = -1;
    /**
     * Menu entries shown after the lock rows. After a lock switch, setMenu replaces them with 6 to
     * 8 entries, so the item count can change.
     */
    private ArrayList<NavigationMenu> menuList;
    private Context context;
    private Activity activity;
    private DbGetAllLocks dbGetAllLocks;
    private LEDevice leDevice;
    /**
     * Blocks a second lock switch from starting. onLockSwitchedClicked sets it, and a posted
     * Runnable clears it 3000 ms later, not when the switch itself finishes.
     */
    private boolean isSwitchProcessRunning = false;


    /**
     * The list references are stored as given. The add-lock row exists only if lockList already
     * holds at least one lock at this point.
     */
    public NavigationMenuAdapter(Context context, Activity activity, ArrayList<NavigationMenu> menuList, List<Lock> lockList) {
        this.context = context;
        this.activity = activity;
        this.menuList = menuList;
        this.lockList = lockList;

        // addLockRowOffset is set only here. Later changes to lockList never recompute it.
        if (lockList.size() == 0) addLockRowOffset = 0;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row type gets its own view object with this adapter registered as its listener, so
        // that row's callbacks arrive in this adapter's Listener methods.
        if (viewType == VIEW_TYPE_MENU_LIST) {
            NavigationMenuAdapterViewMvc menuViewMvc = new NavigationMenuAdapterViewMvcImpl(LayoutInflater.from(context), parent, MenuViewType.MENU_LIST);
            menuViewMvc.registerListener(this);
            return new ViewHolderMenu(menuViewMvc);
        }
        if (viewType == VIEW_TYPE_LOCK) {
            NavigationMenuAdapterViewMvc locksViewMvc = new NavigationMenuAdapterViewMvcImpl(LayoutInflater.from(context), parent, MenuViewType.LOCK_LIST);
            locksViewMvc.registerListener(this);
            return new ViewHolderLocks(locksViewMvc);
        }
        if (viewType == VIEW_TYPE_ADD_LOCK) {
            NavigationMenuAdapterViewMvc addLockViewMvc = new NavigationMenuAdapterViewMvcImpl(LayoutInflater.from(context), parent, MenuViewType.ADD_LOCK);
            addLockViewMvc.registerListener(this);
            return new ViewHolderAddLock(addLockViewMvc);
        }
        // Reached only for an unknown view type, such as the -1 that getItemViewType returns for a
        // position past all rows.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_MENU_LIST) {
            ViewHolderMenu menuHolder = (ViewHolderMenu) holder;
            // Converts the adapter position to a menu index by skipping the lock rows and, when
            // addLockRowOffset is -1, the "add lock" row.
            menuHolder.navigationMenuAdapterViewMvc.bindMenuList(menuList.get(position - lockList.size() + addLockRowOffset),StartApplication.getLock().isILockITPlus());
            setSelectedActivity(menuHolder, menuList.get(position - lockList.size() + addLockRowOffset));
        } else if (holder.getItemViewType() == VIEW_TYPE_LOCK) {
            ViewHolderLocks lockHolder = (ViewHolderLocks) holder;
            // Lock rows come first, so the adapter position is also the lock index, and it is
            // passed to the view as well.
            lockHolder.navigationMenuAdapterViewMvc.bindLockList(lockList.get(position), position);
        } else if (holder.getItemViewType() == VIEW_TYPE_ADD_LOCK) {
            ViewHolderAddLock addLockHolder = (ViewHolderAddLock) holder;
            // Always -1 here, because this view type is only produced when addLockRowOffset is -1.
            addLockHolder.navigationMenuAdapterViewMvc.bindAddLockView(addLockRowOffset);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 2 locks, 6 menu entries and offset -1 give 6 + 2 + 1 = 9 rows. With no locks at
        // construction, offset 0 gives just the 6 menu rows.
        return menuList.size() + lockList.size() - addLockRowOffset;
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 locks and offset -1, positions 0 and 1 are locks, position 2 is the add-lock row,
        // and position 3 maps to menu index 3 - 2 - 1 = 0.
        if (position < lockList.size()) {
            return VIEW_TYPE_LOCK;
        } else if (position == lockList.size() && addLockRowOffset == -1) {
            return VIEW_TYPE_ADD_LOCK;
        } else if ((position - lockList.size() + addLockRowOffset) < menuList.size()) {
            return VIEW_TYPE_MENU_LIST;
        }
        return -1;
    }

    /**
     * method to add a new lock
     */
    private void addNewILockIt() {
        // Setup starts only while a device is active. The database task receives the current lock,
        // settings and key fob, and its callback opens SetUpActivity.
        if (StartApplication.getDevice() != null) {
            DbUpdateAll dbUpdateAll = new DbUpdateAll(StartApplication.getLock(), StartApplication.getSettings(), StartApplication.getKeyFob(), () -> {
                Intent i = new Intent(activity, SetUpActivity.class);
                // NEW_TASK together with CLEAR_TASK discards the existing back stack, so setup
                // becomes the only screen in the task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(i);
            });
            dbUpdateAll.execute();
        } else {
            // Without an active device, only an info toast is shown and no database task runs.
            ToastHelper.makeToast(activity, context.getString(R.string.toast_select_a_device_befor_add_a_new), Toast.LENGTH_SHORT, R.layout.custom_toast_info, R.id.custom_toast_container);
        }

    }

    /**
     * method to set a lock active
     */
    private void switchLocks(final int id) {
        Log.i(LOG_TAG, "switchLocks: ####### STARTING... ######");
        LEManager leManager = LEManagerImpl.getInstance();
        // The current connection is torn down before the chosen lock loads. The SweetBlue state
        // listener is swapped to SwitchLocksStateListener, scanning stops, the device disconnects
        // and the background-connect flag is cleared.
        if (StartApplication.getDevice() != null) {
            leManager.getSweetBlueManager().setListener_State(SwitchLocksStateListener.INSTANCE);
            leManager.stopAllScanning();

            StartApplication.getDevice().disconnect();
            SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);

        }

        Log.d(LOG_TAG, "switchLocks: " + StartApplication.getLock().toString());

         // The task receives the current lock, settings and key fob plus the chosen id. Its
         // callback receives the lock, settings and key fob to make active, and every remaining
         // step of the switch runs only inside that callback.
         DbUpdateAndGetNew dbUpdateAndGetNew = new DbUpdateAndGetNew(StartApplication.getLock(), StartApplication.getSettings(), StartApplication.getKeyFob(), id, (lock, settings, keyFob) -> {
            leManager.setDevice(lock, settings, keyFob);
            // leDevice is read after setDevice and is initialised here; reconnect is later called
            // on this same object once Bluetooth is enabled.
            leDevice = LEDeviceImpl.getInstance();
            leDevice.init();
            // The new lock's reconnect and battery optimisation settings are mirrored into shared
            // preferences.
            SharedPreferencesManager.getInstance().save("AUTOMATIC_RECONNECT", settings.isAutomacticReconnect());
            SharedPreferencesManager.getInstance().save("BATTERY_OPTIMIZATION", settings.isBatteryOptimizing());

            // Restart the LEService
            final Intent intent = new Intent(activity, LEService.class);
            activity.stopService(intent);
            activity.startService(intent);
            // Rebuilds the menu from the new lock's Plus and GPS flags. addLockRowOffset is left
            // unchanged, and notifyDataSetChanged below redraws the list with the new count.
            menuList = setMenu(lock.isILockITPlus(), lock.isGPS());
            ((BaseNavDrawerActivity) activity).onLockSwitched();

            // A logbook screen falls back to Home when the now-current lock is not Plus, and a
            // live tracking screen does so when the lock has no GPS, matching the entries setMenu
            // drops.
            if (activity instanceof LogbookActivity) {
                if(!StartApplication.getLock().isILockITPlus()) {
                    activity.startActivity(new Intent(activity,HomeActivity.class));
                    activity.finish();
                }
            } else if (activity instanceof LiveTrackingActivity) {
                if(!StartApplication.getLock().isGPS()){
                    activity.startActivity(new Intent(activity,HomeActivity.class));
                    activity.finish();
                }
            }


            // Reconnect is attempted only if the SweetBlue enabler reports success.
            BleSetupHelper.runEnabler(leManager.getSweetBlueManager(), activity, enablerResult -> {
                if (enablerResult.getSuccessful()) {
                    leDevice.reconnect();
                }
            });

            notifyDataSetChanged();

            ((BaseNavDrawerActivity) activity).closeDrawers();

        });
        // execute returns before the switch completes, and the work continues in the task's
        // callback.
        dbUpdateAndGetNew.execute();
    }

    /**
     * init and adding view type in the arrayList and give the type serial number
     */
    private ArrayList<NavigationMenu> setMenu(boolean isIlockitPlus, boolean isGps) {
        NavigationMenu nmHome = new NavigationMenu(context.getString(R.string.menu), context.getString(R.string.home));
        nmHome.setViewType(VIEW_TYPE_MENU_LIST);
        nmHome.setIcon(context.getDrawable(R.drawable.menue_slider_home));
        NavigationMenu nmSetting = new NavigationMenu(context.getString(R.string.settings));
        nmSetting.setViewType(VIEW_TYPE_MENU_LIST);
        nmSetting.setIcon(context.getDrawable(R.drawable.menue_slider_settings));
        NavigationMenu nmHelp = new NavigationMenu(context.getString(R.string.support), context.getString(R.string.help));
        nmHelp.setViewType(VIEW_TYPE_MENU_LIST);
        nmHelp.setIcon(context.getDrawable(R.drawable.menue_slider_hilfe));
        NavigationMenu nmSupport = new NavigationMenu(context.getString(R.string.email_support));
        nmSupport.setViewType(VIEW_TYPE_MENU_LIST);
        nmSupport.setIcon(context.getDrawable(R.drawable.menue_slider_email_support));
        NavigationMenu nmInfo = new NavigationMenu(context.getString(R.string.info));
        nmInfo.setViewType(VIEW_TYPE_MENU_LIST);
        nmInfo.setIcon(context.getDrawable(R.drawable.menue_slider_info));
        NavigationMenu nmExit = new NavigationMenu(context.getString(R.string.exit));
        nmExit.setViewType(VIEW_TYPE_MENU_LIST);
        nmExit.setIcon(context.getDrawable(R.drawable.menue_slider_beenden));
        // Entry order is fixed: Home and Settings, then Logbook if Plus and Live tracking if GPS,
        // then Help, Email support, Info and Exit, giving 6 to 8 entries.
        ArrayList<NavigationMenu> menuList = new ArrayList<>();
        menuList.add(nmHome);
        menuList.add(nmSetting);
        if (isIlockitPlus) {
            Log.d(LOG_TAG, "setMenu: IS ILOCKIT PLUS ");
            NavigationMenu nmLogbook = new NavigationMenu(context.getString(R.string.logbook));
            nmLogbook.setViewType(VIEW_TYPE_MENU_LIST);
            nmLogbook.setIcon(context.getDrawable(R.drawable.ic_history));
            menuList.add(nmLogbook);
        }
        if (isGps) {
            Log.d(LOG_TAG, "setMenu: IS ILOCKIT GPS");
            NavigationMenu nmLiveTracking = new NavigationMenu(context.getString(R.string.activity_live_tracking));
            nmLiveTracking.setViewType(VIEW_TYPE_MENU_LIST);
            nmLiveTracking.setIcon(context.getDrawable(R.drawable.ic_menu_live_tracker));
            menuList.add(nmLiveTracking);
        }

        menuList.add(nmHelp);
        menuList.add(nmSupport);
        menuList.add(nmInfo);
        menuList.add(nmExit);


        return menuList;
    }

    /**
     * Method to update the names of the lock from the database
     */
    public void updateLockName(final int pos) {
        // Reloads every lock from the database. Only row pos is refreshed, and addLockRowOffset
        // keeps its constructor value.
        dbGetAllLocks = new DbGetAllLocks(new DbGetAllLocks.DatabaseListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onGetLockList(List<Lock> list) {
                lockList = list;
                notifyItemChanged(pos);
            }
        });
        // The database task runs asynchronously, and the new list is swapped in inside
        // onGetLockList.
        dbGetAllLocks.execute();
    }

    /**
     * set the menu item active
     */
    private void setSelectedActivity(ViewHolderMenu holder, NavigationMenu navigationMenu) {
        // Any highlight is cleared first because holders are recycled between rows. A new one is
        // set only when the hosting context is that screen's activity and the entry's sub text
        // equals the matching string resource.
        holder.navigationMenuAdapterViewMvc.unsetMenuItem();
        if (context instanceof HomeActivity && navigationMenu.getSubText().equals(context.getString(R.string.home))) {
            holder.navigationMenuAdapterViewMvc.setSelectedMenuItem(MenuItems.HOME);
        } else if (context instanceof SettingsMenuActivity && navigationMenu.getSubText().equals(context.getString(R.string.settings))) {
            holder.navigationMenuAdapterViewMvc.setSelectedMenuItem(MenuItems.SETTINGS);
        } else if (context instanceof HelpActivity && navigationMenu.getSubText().equals(context.getString(R.string.help))) {
            holder.navigationMenuAdapterViewMvc.setSelectedMenuItem(MenuItems.HELP);
        } else if (context instanceof SupportActivity && navigationMenu.getSubText().equals(context.getString(R.string.email_support))) {
            holder.navigationMenuAdapterViewMvc.setSelectedMenuItem(MenuItems.SUPPORT);
        } else if (context instanceof AboutActivity && navigationMenu.getSubText().equals(context.getString(R.string.info))) {
            holder.navigationMenuAdapterViewMvc.setSelectedMenuItem(MenuItems.INFO);
        } else if (context instanceof LicenseActivity && navigationMenu.getSubText().equals(context.getString(R.string.lizenz_credits))) {
            holder.navigationMenuAdapterViewMvc.setSelectedMenuItem(MenuItems.LICENSE);
        } else if (context instanceof LogbookActivity && navigationMenu.getSubText().equals(context.getString(R.string.logbook))) {
            holder.navigationMenuAdapterViewMvc.setSelectedMenuItem(MenuItems.LOGBOOK);
        } else if (context instanceof LiveTrackingActivity && navigationMenu.getSubText().equals(context.getString(R.string.activity_live_tracking))) {
            holder.navigationMenuAdapterViewMvc.setSelectedMenuItem(MenuItems.LIVE_TRACKING);
        }
    }

    @Override
    public void onLockSwitchedClicked(int id) {
        // Tapping the lock that is already active only closes the drawer.
        if (id != StartApplication.getLock().getId()) {
            Log.w(LOG_TAG, "onLockSwitchedClicked: " + isSwitchProcessRunning);
            // A tap within 3000 ms of starting a switch is ignored, whether the earlier switch has
            // finished or is still running.
            if (!isSwitchProcessRunning) {
                isSwitchProcessRunning = true;
                switchLocks(id);
                // new Handler() binds to the calling thread's looper, so the flag reset runs on
                // that thread after the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(LOG_TAG, "run: ");
                        isSwitchProcessRunning = false;
                    }
                }, 3000);
            }
        } else {
            ((BaseNavDrawerActivity) activity).closeDrawers();
        }
    }

    @Override
    public void onAddNewILockItClicked() {
        addNewILockIt();
    }


    @Override
    public void onMenuItemClicked(MenuItems selectedMenuItem, MenuItems activeMenuItems) {
        // Choosing the screen already shown only closes the drawer. Any other choice starts its
        // activity and finishes the current one, so drawer screens replace each other instead of
        // stacking.
        if (selectedMenuItem == activeMenuItems) {
            ((BaseNavDrawerActivity) activity).closeDrawers();
        } else {
            switch (selectedMenuItem) {
                case HOME: {
                    context.startActivity(new Intent(context, HomeActivity.class));
                    activity.finish();
                    break;
                }
                case SETTINGS: {
                    activity.startActivity(new Intent(context, SettingsMenuActivity.class));
                    activity.finish();
                    break;
                }
                case LOGBOOK: {
                    activity.startActivity(new Intent(context, LogbookActivity.class));
                    activity.finish();
                    break;
                }
                case SUPPORT: {
                    activity.startActivity(new Intent(context, SupportActivity.class));
                    activity.finish();
                    break;
                }
                case INFO: {
                    activity.startActivity(new Intent(context, AboutActivity.class));
                    activity.finish();
                    break;
                }
                case LIVE_TRACKING: {
                    // Live tracking opens only while the lock's GPS subscription license is valid
                    // at the current time; otherwise the About screen opens instead.
                    if(GpsSubscriptionLicenseHelper.isLockLicenseValid(StartApplication.getLock(), ZonedDateTime.now()))
                        activity.startActivity(new Intent(context, LiveTrackingActivity.class));
                    else
                        activity.startActivity(new Intent(context, AboutActivity.class));

                    activity.finish();
                    break;
                }
                case HELP: {
                    activity.startActivity(new Intent(context, HelpActivity.class));
                    activity.finish();
                    break;
                }
                case LICENSE: {
                    activity.startActivity(new Intent(context, LicenseActivity.class));
                    activity.finish();
                    break;
                }
                case EXIT:{
                    // Exit is the one case that does not call finish here; the activity is handed
                    // to UtilsNavigator.exit instead.
                    UtilsNavigator.exit(activity);
                    break;
                }
            }
        }
    }



    /**
     * Each holder keeps the view object whose root view it wraps, so onBindViewHolder can bind
     * data through it. The three holder classes differ only in type, and the casts in
     * onBindViewHolder rely on that.
     */
    class ViewHolderLocks extends RecyclerView.ViewHolder {
        private NavigationMenuAdapterViewMvc navigationMenuAdapterViewMvc;

        ViewHolderLocks(NavigationMenuAdapterViewMvc navigationMenuAdapterViewMvc) {
            super(navigationMenuAdapterViewMvc.getRootView());

            this.navigationMenuAdapterViewMvc = navigationMenuAdapterViewMvc;

        }
    }

    class ViewHolderMenu extends RecyclerView.ViewHolder {
        private NavigationMenuAdapterViewMvc navigationMenuAdapterViewMvc;

        ViewHolderMenu(NavigationMenuAdapterViewMvc navigationMenuAdapterViewMvc) {
            super(navigationMenuAdapterViewMvc.getRootView());
            this.navigationMenuAdapterViewMvc = navigationMenuAdapterViewMvc;
        }
    }

    class ViewHolderAddLock extends RecyclerView.ViewHolder {
        private NavigationMenuAdapterViewMvc navigationMenuAdapterViewMvc;

        ViewHolderAddLock(NavigationMenuAdapterViewMvc navigationMenuAdapterViewMvc) {
            super(navigationMenuAdapterViewMvc.getRootView());
            this.navigationMenuAdapterViewMvc = navigationMenuAdapterViewMvc;
        }
    }
}
