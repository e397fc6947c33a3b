/*
 * Runs the full-screen setup wizard for pairing a lock: it resets the shared lock and device
 * state, prepares the Bluetooth manager, and shows a pager that the user cannot swipe. The
 * Bluetooth and device singletons report failures through the SetUpErrorCallback methods. These
 * methods either pass the error to the fragment on the current page or cover the pager with an
 * error fragment. The view's back, cancel and help buttons are kept in step with the current page
 * and the last error. Setup ends in onComplete, which detaches the Bluetooth listeners, hands the
 * lock to the manager, restarts the Bluetooth service, and opens HomeActivity. Cancel reaches
 * onComplete too, after a database load.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.idevicesinc.sweetblue.BondListener;
import com.idevicesinc.sweetblue.ManagerStateListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.UtilsNavigator;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewPagerActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.Settings;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.SetUpCreateColorCodeFragment;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectFragment;
import de.talrolor.haveltec.ilockit.screens.setup.errors.NotSignInOrNoInternetConnectionFragment;
import de.talrolor.haveltec.ilockit.screens.setup.errors.SetUpErrorReadAllFragment;
import de.talrolor.haveltec.ilockit.screens.setup.errors.SetUpErrorTasterFragment;
import de.talrolor.haveltec.ilockit.screens.setup.help.HelpDialogFragment;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllForALock;

public class SetUpActivity extends BaseViewPagerActivity implements SetUpErrorCallback, SetUpViewMvc.Listener, BaseViewPagerActivity.Listener,
        SetUpListener, DbGetAllForALock.DatabaseListener {

    /**
     * The tag is the fully qualified class name, not just the simple name.
     */
    public static final String LOG_TAG = SetUpActivity.class.getName();

    private SetUpViewMvc setUpViewMvc;
    private LEManager leManager;
    private Handler mHandler;
    private SetUpViewPagerAdapter introSetUpAdapter;
    private FragmentManager manager;
    /**
     * Stays 0 until showErrorLayout sets 1 for SEARCH or 2 for BONDING; onHelpClicked reads it to
     * pick the help layout.
     */
    private int helpId;
    /**
     * Once this is true, cancel does nothing, so a finished setup cannot start the database load
     * again.
     */
    private boolean isSuccesfullySetUp = false;
    /**
     * Created once per activity, with this activity as its DatabaseListener, and run by
     * onCancelClicked.
     */
    private DbGetAllForALock dbGetAllForALock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dbGetAllForALock = new DbGetAllForALock(this);

        // The shared lock is reset to defaults and the shared device is cleared below, so values
        // from an earlier session do not leak into this setup.
        StartApplication.setLock(Lock.initWithDefaults());

        // The background service is stopped for the duration of setup; onComplete starts LEService
        // again.
        UtilsNavigator.stopLongRunningService(this);

        initBle();
        setUpViewMvc = new SetUpViewMvcImpl(LayoutInflater.from(this), null);

        hideToolbar();
        hideTabLayout();

        setUpViewMvc.registerListener(this);
        registerListener(this);
        manager = getSupportFragmentManager();

        StartApplication.setDevice(null);

        introSetUpAdapter = new SetUpViewPagerAdapter(getSupportFragmentManager());

        initNonSwipableAdapter(introSetUpAdapter);

        // Bundle.getBoolean returns false when the key is absent, so the jump to page 1 happens
        // only when the caller passes the flag as true.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("BACK_TO_SET_UP_FROM_ERROR")) {
                setNonSwipeableCurrentItem(1);
            }
        }

        // The content view is set last, after the adapter and start page are ready, so the first
        // frame already shows the right page.
        setContentView(setUpViewMvc.getRootView());
    }

    /**
     * This activity is registered as the error callback on both the manager and the device
     * singleton, so failures from either one reach showErrorLayout and the per-error methods
     * below. close is called after init and registration.
     */
    private void initBle() {
        leManager = LEManagerImpl.getInstance();
        leManager.init(this);
        leManager.registerSetUpErrorCallback(this);
        leManager.close();
        LEDeviceImpl.getInstance().registerSetUpErrorCallback(this);
    }

    /**
     * The button visibility set here reflects the kind of error. SEARCH and BONDING also record
     * helpId 1 or 2 for onHelpClicked. The two overlay cases hide the pager and add a full-screen
     * fragment onto frameLayout, putting the transaction on the back stack.
     */
    @Override
    public void showErrorLayout(SetUpErrors setUpErrors) {

        FragmentTransaction fragmentTransaction = manager.beginTransaction();

        switch (setUpErrors) {
            case SEARCH:
                setBtnCancel(View.VISIBLE);
                setBtnHelp(View.VISIBLE);
                setBtnBack(View.INVISIBLE);
                setHelpId(1);
                break;
            case LOCATION_PERMISSION:
                setBtnCancel(View.VISIBLE);
                break;
            case BONDING:
                setBtnCancel(View.VISIBLE);
                setBtnHelp(View.VISIBLE);
                setBtnBack(View.INVISIBLE);
                setHelpId(2);
                break;
            case SQL_ADD:
                setBtnCancel(View.VISIBLE);
                break;
            case OLD_VERSION:
                setBtnCancel(View.VISIBLE);
                break;
            case NOT_SIGN_IN_OR_NO_INTERNET_CONNECTION:
                hideNonSwipeableViewPager();

                fragmentTransaction.add(R.id.frameLayout, new NotSignInOrNoInternetConnectionFragment(),
                        "NOT_SIGN_IN_OR_NO_INTERNET_CONNECTION");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case GENERAL:
                hideNonSwipeableViewPager();

                fragmentTransaction.add(R.id.frameLayout, new SetUpErrorReadAllFragment(), "READ_ALL_ERROR");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listeners are dropped in onStop and registered again in onResume, so view callbacks are
        // not handled while the activity is stopped.
        setUpViewMvc.unregisterListener(this);
        unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpViewMvc.registerListener(this);
        registerListener(this);
    }

    @Override
    public void showLayout(SetUpLayoutViews views) {
        switch (views) {
            case SEARCH_VIEW:
                setBtnCancel(View.GONE);
                setBtnHelp(View.GONE);
                break;
            case HELP_VIEW:
                setUpViewMvc.showHelpLayout();
                hideNonSwipeableViewPager();

                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                fragmentTransaction.add(R.id.frameLayout, new SetUpErrorTasterFragment(), "TAG");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }
    }

    @Override
    public void skip(int position) {
        setNonSwipeableCurrentItem(position);
    }

    /**
     * The error goes to whichever fragment is on the current page. Only the connect and color-code
     * fragments react, and a bonding error on any other page is ignored.
     */
    @Override
    public void bondingError() {
        if (introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpConnectFragment) {
            ((SetUpConnectFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setBondingErrorLayout();
        } else if (introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpCreateColorCodeFragment) {
            ((SetUpCreateColorCodeFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setBondingErrorLayout();
        }
    }

    /**
     * Only the connect fragment shows a search error; on any other page this call does nothing.
     */
    @Override
    public void searchError() {
        if (introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpConnectFragment) {
            ((SetUpConnectFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setSearchErrorLayout();
        }
    }

    /**
     * The same dispatch as bondingError: connect and color-code fragments get the SQL error
     * layout, and other pages ignore it.
     */
    @Override
    public void sqlAddError() {
        if (introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpConnectFragment) {
            ((SetUpConnectFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setSqlAddErrorLayout();
        } else if (introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpCreateColorCodeFragment) {
            ((SetUpCreateColorCodeFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setSqlAddErrorLayout();
        }
    }

    @Override
    public void oldAppVersion() {
        if (introSetUpAdapter.getFragment(getNonSwipeableCurrentItem()) instanceof SetUpConnectFragment) {
            ((SetUpConnectFragment) introSetUpAdapter.getFragment(getNonSwipeableCurrentItem())).setOldAppVersion();
        }
    }

    /**
     * The general error and the sign-in error do not depend on the page; they always use the
     * full-screen overlays from showErrorLayout.
     */
    @Override
    public void generalError() {
        showErrorLayout(SetUpErrors.GENERAL);
    }

    @Override
    public void notSignInOrNoInternetConnection() {
        showErrorLayout(SetUpErrors.NOT_SIGN_IN_OR_NO_INTERNET_CONNECTION);
    }

    /**
     * This steps back one page; onPageScrolled hides the back button on page 0, so the button is
     * not shown where this would go below the first page.
     */
    @Override
    public void onBackClicked() {
        setNonSwipeableCurrentItem(getNonSwipeableCurrentItem() - 1);
    }

    @Override
    public void onCancelClicked() {
        // This marks the data model load as tried and runs the database task; the lock, settings
        // and key fob it loads are expected to arrive through onComplete.
        if (!isSuccesfullySetUp) {
            StartApplication.setIsLoadDataModelTried(true);
            dbGetAllForALock.execute();
        }
    }


    @Override
    public void onHelpClicked() {
        HelpDialogFragment dialogFragment = new HelpDialogFragment();
        Bundle bundle = new Bundle();
        // Any helpId other than 1 picks layout 2. So 1 gives 1, 2 gives 2, and the unset value 0
        // also gives 2.
        bundle.putInt("INTRO_HELP_SET_LAYOUT", helpId != 1 ? 2 : 1);
        dialogFragment.setArguments(bundle);
        ShowDialogHelper.showDialog(dialogFragment, this, "TAG_DIALOG_HELP");
    }

    @Override
    public void onPageScrolled(int position) {
        Log.d(SetUpActivity.LOG_TAG, "onPageScrolled: " + position);
        if (setUpViewMvc.getBackBtnVisbility() == View.VISIBLE && setUpViewMvc.getHelpBtnVisibility() == View.VISIBLE) {
            setUpViewMvc.setBackBtnVisibility(View.GONE);
        }

        if (introSetUpAdapter.getFragment(position) instanceof SetUpConnectFragment) {
            setUpViewMvc.setBackBtnVisibility(View.GONE);
            setUpViewMvc.setCancelBtnVisibility(View.GONE);
        }

        switch (position) {
            case 0:
                setUpViewMvc.setBackBtnVisibility(View.GONE);
                setUpViewMvc.setCancelBtnVisibility(View.VISIBLE);
                break;
            case 1:
                setUpViewMvc.setBackBtnVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onComplete(Lock lock, Settings setting, KeyFob keyFob) {

        // The manager's state listener is replaced with one that does nothing, so state events
        // after setup no longer reach setup code.
        leManager.getSweetBlueManager().setListener_State(new ManagerStateListener() {
            @Override
            public void onEvent(ManagerStateListener.StateEvent e) {

            }
        });

        // The device's connect and state listeners are popped and its bond listener is replaced
        // with an empty one, so a bond event after this point does not trigger setup handling.
        if (StartApplication.getDevice() != null) {
            StartApplication.getDevice().popListener_Connect();
            StartApplication.getDevice().popListener_State();
            StartApplication.getDevice().setListener_Bond(new BondListener() {
                @Override
                public void onEvent(BondEvent e) {
                }
            });
        }

        // With a null lock, the shared device is cleared instead, so HomeActivity starts without a
        // device.
        if (lock != null) {
            leManager.setDevice(lock, setting, keyFob);
        } else {
            StartApplication.setDevice(null);
        }

        // The order matters: the success flag is set before the service and HomeActivity start,
        // and finish removes setup from the back stack.
        StartApplication.setIsLoadDataModelWasSuccess(true);
        startService(new Intent(this, LEService.class));
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Called with true to make onCancelClicked do nothing from then on.
     */
    public void setSuccesfullySetUp(boolean succesfullySetUp) {
        isSuccesfullySetUp = succesfullySetUp;
    }

    public void setBtnCancel(int isVisible) {
        setUpViewMvc.setCancelBtnVisibility(isVisible);
    }

    public void setBtnHelp(int isVisible) {
        setUpViewMvc.setHelpBtnVisibility(isVisible);
    }

    public void setBtnBack(int isVisible) {
        setUpViewMvc.setBackBtnVisibility(isVisible);
    }

    /**
     * Only the values 1 and 2 are set in this class; onHelpClicked treats any value other than 1
     * as 2.
     */
    public void setHelpId(int helpId) {
        this.helpId = helpId;
    }
}
