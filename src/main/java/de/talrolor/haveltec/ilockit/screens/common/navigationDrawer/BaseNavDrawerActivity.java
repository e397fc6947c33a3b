/*
 * Wraps each subclass screen in a navigation drawer and manages the account button, the drawer
 * list and the sign-out sequence. onCreate builds the drawer view, and the setContentView
 * overrides place subclass layouts inside it. onPostCreate loads the stored locks in the
 * background and fills the drawer list with them plus the menu from setMenu. Sign-out first loads
 * cached positions and uploads them if there are any, then calls the account sign-out, clears
 * local state and restarts at HomeActivity. The isSignIn flag is read by the button handler and
 * the lock filter. Drawer open and close events from the view are passed on to registered
 * DrawerListeners.
 */
package de.talrolor.haveltec.ilockit.screens.common.navigationDrawer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.idevicesinc.sweetblue.utils.BleSetupHelper;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.common.dependencyinjection.ControllerCompositionRoot;
import de.talrolor.haveltec.ilockit.helper.Permissions;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseAccount;
import de.talrolor.haveltec.ilockit.network.UseCasePositions;
import de.talrolor.haveltec.ilockit.network.UtilsNetwork;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenu;
import de.talrolor.haveltec.ilockit.screens.menu.NavigationMenuAdapter;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbDeleteCache;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllCacheAndStartUploadWoker;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbRemoveAllGPSLocksAfterSignOut;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base Activity to handle all the required actions for the Navigation drawer Menu
 */
public class BaseNavDrawerActivity extends BaseObservableActivity<BaseNavDrawerActivity.DrawerListener>
        implements BaseNavDrawerViewMvc.Listener {

    private static final String LOG_TAG = BaseNavDrawerActivity.class.getName();
    /**
     * View type codes for NavigationMenu entries; setMenu tags every menu entry it builds with
     * VIEW_TYPE_MENU_LIST.
     */
    private static final int VIEW_TYPE_LOCK = 0;
    private static final int VIEW_TYPE_MENU_LIST = 1;
    private static final int VIEW_TYPE_ADD_LOCK = 2;

    /**
     * Created in onCreate. Every setContentView override and drawer toggle call goes to it, so a
     * subclass must call super.onCreate before setting its own layout.
     */
    private BaseNavDrawerMvcImpl baseNavDrawerMvc;
    private Button btnAccount;

    private SharedPreferencesManager sharedPreferencesManager;
    private LockDatabase lockDatabase;
    /**
     * Set in onCreate from whether a stored TOKEN exists, and cleared in onSignOut. It decides
     * what the account button does and whether GPS locks are dropped from the drawer list.
     */
    private boolean isSignIn;


    /**
     * Request code that onRequestPermissionsResult matches to recognise the fine location request
     * from onLockSwitched.
     */
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION_CODE = 35;
    private StringRequest request;

    /**
     * Observers registered on this activity; onDrawerStateChanged passes each OPEN or CLOSE state
     * from the drawer view to all of them.
     */
    public interface DrawerListener {
        void onDrawerStateChange(DrawerState drawerState);
    }

    @Override
    protected ControllerCompositionRoot getCompositionRoot() {
        return super.getCompositionRoot();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No parent is given, so the drawer layout is inflated unattached and becomes the window
        // content at the super.setContentView call below.
        baseNavDrawerMvc = new BaseNavDrawerMvcImpl(LayoutInflater.from(this), null);
        baseNavDrawerMvc.registerListener(this);

        // instantiate shared preferences object
        SharedPreferencesManager.initializeInstance(this);
        // initializeInstance must run before getInstance so that the singleton exists; the
        // activity is also handed to the manager.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        sharedPreferencesManager.setActivity(this);
        lockDatabase =LockDatabase.getInstance(StartApplication.getAppContext());

        // This must be super.setContentView, because this class's own override would put the
        // drawer root inside the drawer's content frame instead of making it the window content.
        super.setContentView(baseNavDrawerMvc.getRootView());

        btnAccount = findViewById(R.id.navigation_drawer_account);
        // The default is the empty string, so a missing token and an empty token both count as
        // signed out.
        if (sharedPreferencesManager.load("TOKEN", "").equals("")) {
            isSignIn = false;
            btnAccount.setText(getString(R.string.navigation_drawer_sign_in_amp_sign_up));
        } else {
            isSignIn = true;
            // When signed in, the button shows the stored USER_MAIL rather than the sign-in label.
            btnAccount.setText(sharedPreferencesManager.load("USER_MAIL", null));
        }

        btnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When signed out, the click opens SignInSignUpActivity and finishes this screen.
                // If this screen already is SignInSignUpActivity, the click does nothing.
                if (!isSignIn) {
                    if (!(BaseNavDrawerActivity.this instanceof SignInSignUpActivity)) {
                        Intent intent = new Intent(BaseNavDrawerActivity.this, SignInSignUpActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {

                    // When signed in, a popup anchored to the account button offers the signed-in
                    // actions, which OnMenuItemClickListener handles.
                    PopupMenu popupMenu = new PopupMenu(BaseNavDrawerActivity.this, btnAccount);
                    popupMenu.getMenuInflater().inflate(R.menu.pop_up_menu_account_signed, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener());
                    popupMenu.show();
                }
            }
        });
    }

    /**
     * Handles only the sign-out item and returns true for it. Any other item returns false, so it
     * is not consumed.
     */
    private class OnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.pop_up_menu_account_signed_sign_out:
                    // The progress dialog shown here is hidden in startSignOut's onError or in
                    // onStop.
                    baseNavDrawerMvc.showProgress(getString(R.string.pop_up_menu_account_sign_out) + "...");

                    // Loads the cached positions in the background. In onCompleted, an empty cache
                    // goes straight to startSignOut, and a non-empty cache is uploaded first.
                    DbGetAllCacheAndStartUploadWoker task = new DbGetAllCacheAndStartUploadWoker(new DbGetAllCacheAndStartUploadWoker.DatabaseListener() {
                        @Override
                        public void onCompleted(final List<Cache> cache) {
                            if (!cache.isEmpty()) {

                                UseCasePositions useCasePositions = new UseCasePositions();
                                try {
                                    useCasePositions.uploadPosition(cache);
                                    useCasePositions.registerListener(new UseCasePositions.Listener() {
                                        @Override
                                        public void onPositionsFetched(JSONArray response) {
                                        }

                                        @Override
                                        public void onPositionUploaded() {
                                            // Sign-out starts and the cache rows are deleted only
                                            // after a successful upload. On the error path below,
                                            // the cache is left in place.
                                            startSignOut();
                                            final DbDeleteCache dbDeleteCache = new DbDeleteCache();
                                            dbDeleteCache.execute(cache);
                                        }

                                        @Override
                                        public void onError(VolleyError error, final int retryCount) {
                                            Log.e(LOG_TAG, "onError: ", error);
                                            // Only an auth failure with a retryCount of at most 2
                                            // fetches a new session and uploads again, so retry
                                            // counts 0, 1 and 2 retry. Any other error signs out
                                            // and keeps the cache.
                                            if (error instanceof AuthFailureError && retryCount <= 2) {
                                                // A new session is requested with the stored token.
                                                // When it arrives, the same cache is uploaded again
                                                // through the same useCasePositions, so its result
                                                // comes back to this listener.
                                                Session session = new Session();
                                                session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                                                session.registerListener(new Session.Listener() {
                                                    @Override
                                                    public void newSessionFetched() {
                                                        try {
                                                            useCasePositions.uploadPosition(cache);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } else {
                                                startSignOut();
                                            }
                                        }
                                    });


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Nothing is cached, so there is nothing to upload before signing
                                // out.
                                startSignOut();
                            }
                        }
                    });
                    task.execute();
                    return true;
            }
            return false;
        }
    }

    /**
     * Registers the account listener before calling signOut at the end. The same useCaseAccount
     * and listener are reused when an auth failure leads to a retry.
     */
    private void startSignOut() {
        final UseCaseAccount useCaseAccount = new UseCaseAccount();
        useCaseAccount.registerListener(new UseCaseAccount.Listener() {
            @Override
            public void onSignIn(String userMail) {
            }

            @Override
            public void onSignOut(String message) {
                // Local sign-in state, the stored token and the button label are reset as soon as
                // the server confirms, before the database work begins.
                isSignIn = false;
                sharedPreferencesManager.remove("TOKEN");
                btnAccount.setText(getString(R.string.navigation_drawer_sign_in_amp_sign_up));
                // A connected device is disconnected only if one is set.
                if (StartApplication.getDevice() != null) {
                    StartApplication.getDevice().disconnect();
                }
                // The lock lookup is started inside onGPSLocksRemoved, so it always runs after the
                // removal task finishes and sees the reduced lock table.
                final DbRemoveAllGPSLocksAfterSignOut dbRemoveAllGPSLocksAfterSignOut = new DbRemoveAllGPSLocksAfterSignOut(new DbRemoveAllGPSLocksAfterSignOut.DatabaseListener() {
                    @Override
                    public void onGPSLocksRemoved() {

                        final DbGetAllForALock task = new DbGetAllForALock(new DbGetAllForALock.DatabaseListener() {
                            @Override
                            public void onComplete(Lock first_lock, Settings first_settings, KeyFob first_keyFob) {
                                // If a lock is left, it becomes the active device and LEService is
                                // stopped and started again. Otherwise the application defaults
                                // are restored and FIST_START is set to true. SHOW_WELCOME_INTRO
                                // is set to false either way.
                                if (first_lock != null) {
                                    sharedPreferencesManager.save("FIST_START", false);
                                    sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                                    LEManagerImpl.getInstance().setDevice(first_lock, first_settings, first_keyFob);
                                    Intent intent = new Intent(BaseNavDrawerActivity.this, LEService.class);
                                    BaseNavDrawerActivity.this.stopService(intent);
                                    BaseNavDrawerActivity.this.startService(intent);

                                } else {
                                    StartApplication.initDefault();
                                    sharedPreferencesManager.save("FIST_START", true);
                                    sharedPreferencesManager.save("SHOW_WELCOME_INTRO", false);
                                }

                                // Both branches end by starting HomeActivity as a new task and
                                // finishing this screen.
                                Intent intent = new Intent(BaseNavDrawerActivity.this, HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                BaseNavDrawerActivity.this.startActivity(intent);
                                BaseNavDrawerActivity.this.finish();

                            }
                        });

                        task.execute();
                    }
                });
                dbRemoveAllGPSLocksAfterSignOut.execute();
            }

            @Override
            public void onError(VolleyError error, UseCaseAccount.RequestCase requestCase, int retryCount) {
                // The progress dialog is hidden for every error, and toasts are shown only for the
                // SIGN_OUT request case.
                Log.e(LOG_TAG, "onErrorResponse: ", error);
                baseNavDrawerMvc.hideProgress();
                if (requestCase == UseCaseAccount.RequestCase.SIGN_OUT) {
                    // Order matters with Volley's class tree. ClientError is a subclass of
                    // ServerError, and NoConnectionError is a subclass of NetworkError, so each
                    // subclass is tested before its parent.
                    if (error instanceof ClientError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, UtilsNetwork.parseVolleyError(error), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                    } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.server_error_no_connection_to_server), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                    } else if (error instanceof ServerError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.server_error_server_could_not_be_found), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                    } else if (error instanceof NetworkError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                    } else if (error instanceof ParseError) {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.server_error_parsing), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                    } else if (error instanceof AuthFailureError && retryCount <= 2) {
                        Session session = new Session();
                        session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                        session.registerListener(new Session.Listener() {
                            @Override
                            public void newSessionFetched() {
                                baseNavDrawerMvc.showProgress(getString(R.string.pop_up_menu_account_sign_out) + "...");
                                useCaseAccount.signOut();
                            }
                        });
                    } else {
                        ToastHelper.makeToast(BaseNavDrawerActivity.this, getString(R.string.toast_some_error_occurred), Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
                    }
                }
            }
        });
        useCaseAccount.signOut();
    }

    /**
     * Builds the menu in a fixed order: home, settings, then logbook and live tracking, then
     * support, email support, info and exit. Logbook is added only for an ILockIT Plus lock and
     * live tracking only for a GPS lock. With no current lock the list has 6 entries; a lock that
     * is both Plus and GPS gives 8.
     */
    private ArrayList<NavigationMenu> setMenu() {
        ArrayList<NavigationMenu> navigationMenu = new ArrayList<NavigationMenu>();

        NavigationMenu menu_home = new NavigationMenu(getString(R.string.menu), getString(R.string.home));
        menu_home.setViewType(VIEW_TYPE_MENU_LIST);
        menu_home.setIcon(getResources().getDrawable(R.drawable.menue_slider_home));

        NavigationMenu menu_settings = new NavigationMenu(getString(R.string.settings));
        menu_settings.setViewType(VIEW_TYPE_MENU_LIST);
        menu_settings.setIcon(getResources().getDrawable(R.drawable.menue_slider_settings));

        NavigationMenu menu_support = new NavigationMenu(getString(R.string.support), getString(R.string.help));
        menu_support.setViewType(VIEW_TYPE_MENU_LIST);
        menu_support.setIcon(getResources().getDrawable(R.drawable.menue_slider_hilfe));

        NavigationMenu menu_email_support = new NavigationMenu(getString(R.string.email_support));
        menu_email_support.setViewType(VIEW_TYPE_MENU_LIST);
        menu_email_support.setIcon(getResources().getDrawable(R.drawable.menue_slider_email_support));

        NavigationMenu menu_info = new NavigationMenu(getString(R.string.info));
        menu_info.setViewType(VIEW_TYPE_MENU_LIST);
        menu_info.setIcon(getResources().getDrawable(R.drawable.menue_slider_info));


        NavigationMenu menu_exit = new NavigationMenu(getString(R.string.exit));
        menu_exit.setViewType(VIEW_TYPE_MENU_LIST);
        menu_exit.setIcon(getResources().getDrawable(R.drawable.menue_slider_beenden));

        navigationMenu.add(menu_home);
        navigationMenu.add(menu_settings);

        if (StartApplication.getLock() != null && StartApplication.getLock().isILockITPlus()) {
            Log.d(LOG_TAG, "setMenu: IS ILOCKIT PLUS ");
            NavigationMenu menu_log_book = new NavigationMenu(getString(R.string.logbook));
            menu_log_book.setViewType(VIEW_TYPE_MENU_LIST);
            menu_log_book.setIcon(getResources().getDrawable(R.drawable.ic_history));
            navigationMenu.add(menu_log_book);
        }
        if (StartApplication.getLock() != null && StartApplication.getLock().isGPS()) {
            Log.d(LOG_TAG, "setMenu: IS ILOCKIT GPS");
            NavigationMenu menu_live_tracking = new NavigationMenu(getString(R.string.activity_live_tracking));
            menu_live_tracking.setViewType(VIEW_TYPE_MENU_LIST);
            menu_live_tracking.setIcon(getResources().getDrawable(R.drawable.ic_menu_live_tracker));
            navigationMenu.add(menu_live_tracking);
        }

        navigationMenu.add(menu_support);
        navigationMenu.add(menu_email_support);
        navigationMenu.add(menu_info);
        navigationMenu.add(menu_exit);

        return navigationMenu;
    }


    /**
     * Reads all locks off the main thread, then on the main thread filters them and builds the
     * drawer adapter from the filtered locks and setMenu().
     */
    private class DataAsync extends AsyncTask<Void, Void, List<Lock>> {
        @Override
        protected List<Lock> doInBackground(Void... voids) {
            return lockDatabase.lockDao().getAllLocks();
        }

        @Override
        protected void onPostExecute(List<Lock> locks) {
            super.onPostExecute(locks);
            // Matches are first collected and then removed with removeAll, because removing from
            // locks while iterating over it would throw ConcurrentModificationException. For
            // example, with 3 locks of which 1 is GPS and the user signed out, 2 locks reach the
            // adapter.
            List<Lock> remove = new ArrayList<Lock>();
            for (Lock l : locks
            ) {
                if (!isSignIn) {
                    if (l.isGPS()) {
                        remove.add(l);
                    }
                }
            }

            locks.removeAll(remove);

            Log.d(LOG_TAG, "onPostExecute: lock size " + locks.size());
            baseNavDrawerMvc.initAdapter(setMenu(), locks);
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle is synced after the activity state is restored. The list is then loaded
        // asynchronously, so the adapter does not exist until DataAsync finishes.
        baseNavDrawerMvc.drawerToggleSyncState();
        new DataAsync().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume: ");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ensures the progress dialog is not left showing once the screen stops, for example after
        // sign-out finishes this activity.
        baseNavDrawerMvc.hideProgress();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        baseNavDrawerMvc.drawerToggleOnConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home/up button to open or close the drawer; other items
        // go to the superclass.
        if (baseNavDrawerMvc.drawerToggleOnOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Subclass layouts are placed into the drawer's content frame instead of replacing the
        // drawer.
        baseNavDrawerMvc.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        baseNavDrawerMvc.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        baseNavDrawerMvc.setContentView(view, params);
    }


    public void onLockSwitched() {
        // Requests fine location only when Permissions reports it is not held; the answer arrives
        // in onRequestPermissionsResult.
        if (!Permissions.isLocation(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSION_ACCESS_FINE_LOCATION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSION_ACCESS_FINE_LOCATION_CODE:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked first. When permission is granted, the SweetBlue enabler runs and then
                // reconnects the device. A denial does nothing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    BleSetupHelper.runEnabler(LEManagerImpl.getInstance().getSweetBlueManager(), this,
                            result -> LEDeviceImpl.getInstance().reconnect());
                }
                return;
        }
    }

    public void closeDrawers() {
        baseNavDrawerMvc.closeDrawers();
    }

    @Override
    public void onDrawerStateChanged(DrawerState drawerState) {
        // Relays the drawer view's OPEN or CLOSE state to every DrawerListener registered on this
        // activity.
        for (DrawerListener drawerListener : getListeners()) {
            drawerListener.onDrawerStateChange(drawerState);
        }
    }

    public void updateLockNameInNavMenu(int position) {
        // Asks the drawer adapter to refresh the lock name at this list position; it needs
        // DataAsync to have built the adapter.
        baseNavDrawerMvc.updateLockName(position);
    }

    /**
     * Will make use the adapter in other fragments, activity to get the lock name updated
     *
     * @return adapter
     */
    public NavigationMenuAdapter getAdapter() {
        // Returns null until DataAsync's onPostExecute has called initAdapter.
        return baseNavDrawerMvc.getAdapter();
    }
}
