/*
 * Runs the reauthentication flow as a full-screen, non-swipeable pager whose page 0 holds the
 * options fragment and page 1 the instruction steps, with back, help and cancel buttons from the
 * view MVC. On creation it closes the Bluetooth manager and stops the long-running service;
 * cancelling restarts LEService and returns to HomeActivity. The listener callbacks move the
 * pager, pass the chosen options to page 1, show an error overlay or change button visibility, and
 * onPageScrolled keeps the back and cancel buttons consistent with the current page.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.helper.ShowDialogHelper;
import de.talrolor.haveltec.ilockit.helper.UtilsNavigator;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewPagerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationInstructionStepsFragment;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationOptions;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationOptionsFragment;
import de.talrolor.haveltec.ilockit.screens.setup.help.HelpDialogFragment;

public class NBReauthenticationActivity extends BaseViewPagerActivity
        implements NBReauthenticationViewMvc.Listener
        , BaseViewPagerActivity.Listener
        , NBReauthenticationListener {

    /**
     * Owns the root view and the back, help and cancel buttons whose visibility this activity
     * toggles.
     */
    private NBReauthenticationViewMvc nbReauthenticationViewMvc;
    /**
     * Page fragments are fetched from it by position and cast, which assumes page 0 is the options
     * fragment and page 1 the instruction steps fragment.
     */
    private NBReauthenticationViewPagerAdapter nbReauthenticationViewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Bluetooth manager and long-running service are shut down before the flow starts;
        // onCancelClicked starts LEService again.
        LEManagerImpl.getInstance().close();
        UtilsNavigator.stopLongRunningService(this);

        // Built with a null parent because its root is handed directly to setContentView below.
        nbReauthenticationViewMvc = new NBReauthenticationViewMvcImpl(
                LayoutInflater.from(this), null);

        hideToolbar();
        hideTabLayout();

        // Both registrations are dropped in onStop and made again in onResume, so callbacks resume
        // after the activity comes back.
        nbReauthenticationViewMvc.registerListener(this);
        registerListener(this);
        nbReauthenticationViewPagerAdapter = new NBReauthenticationViewPagerAdapter(getSupportFragmentManager());
        initNonSwipableAdapter(nbReauthenticationViewPagerAdapter);
        setContentView(nbReauthenticationViewMvc.getRootView());
    }

    @Override
    public void onPageScrolled(int position) {
        // Steps run in order and later ones win: for position 1 with back and help visible, back
        // is first hidden and then shown again by case 1.
        if (nbReauthenticationViewMvc.getBackBtnVisbility()
                == View.VISIBLE && nbReauthenticationViewMvc.getHelpBtnVisibility() == View.VISIBLE) {
            nbReauthenticationViewMvc.setBackBtnVisibility(View.GONE);
        }

        // The NBReauthenticationFragment page hides back and cancel, but at position 1 the switch
        // below still shows back.
        if (nbReauthenticationViewPagerAdapter.getFragment(position) instanceof NBReauthenticationFragment) {
            nbReauthenticationViewMvc.setBackBtnVisibility(View.GONE);
            nbReauthenticationViewMvc.setCancelBtnVisibility(View.GONE);
        }

        switch (position) {
            case 0:
                nbReauthenticationViewMvc.setBackBtnVisibility(View.GONE);
                break;
            case 1:
                nbReauthenticationViewMvc.setBackBtnVisibility(View.VISIBLE);
                break;
            // Positions above 1 keep whatever the two checks above decided.
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        nbReauthenticationViewMvc.registerListener(this);
        registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        nbReauthenticationViewMvc.unregisterListener(this);
        // Base-class variant takes no argument, unlike the view MVC call above.
        unregisterListener();
    }

    @Override
    public void onCancelClicked() {
        // Finishing removes this activity from the back stack, so back from HomeActivity does not
        // return to the flow.
        startService(new Intent(this, LEService.class));
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onHelpClicked() {
        HelpDialogFragment helpDialogfragment = new HelpDialogFragment();
        Bundle bundle = new Bundle();
        // The help dialog is told to use layout selector 1 under the key INTRO_HELP_SET_LAYOUT.
        bundle.putInt("INTRO_HELP_SET_LAYOUT", 1);
        helpDialogfragment.setArguments(bundle);

        ShowDialogHelper.showDialog(helpDialogfragment, this, "TAG_DIALOG_HELP");
    }

    @Override
    public void onBackClicked() {
        // Goes one page back; on page 0 the back button is hidden by onPageScrolled.
        setNonSwipeableCurrentItem(getNonSwipeableCurrentItem() - 1);
    }

    @Override
    public void hideBottomButtons() {
        nbReauthenticationViewMvc.setHelpBtnVisibility(View.GONE);
        nbReauthenticationViewMvc.setCancelBtnVisibility(View.GONE);
    }

    @Override
    public void errors(NBReauthenticationErrors errors) {
        // A transaction is begun for every error, but only the GENERAL case adds to it and commits
        // it.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        switch (errors) {
            case SEARCH:
                nbReauthenticationViewMvc.setHelpBtnVisibility(View.VISIBLE);
                nbReauthenticationViewMvc.setCancelBtnVisibility(View.VISIBLE);
                break;
            case TASTER:
                Log.d("NBReauthentication", "errors: ");
                // The error text is posted to the main looper, so it runs after this call has
                // already switched the pager to page 0.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((NBReauthenticationOptionsFragment) nbReauthenticationViewPagerAdapter.getFragment(0)).setErrorText();
                    }
                });
                setNonSwipeableCurrentItem(0);
                break;
            case GENERAL:
                // The pager is hidden and the error fragment is placed in frameLayout on the back
                // stack, so back pops the error fragment.
                hideNonSwipeableViewPager();
                NBReauthenticationGeneralErrorFragment nbReauthenticationGeneralErrorFragment = new NBReauthenticationGeneralErrorFragment();
                fragmentTransaction.add(R.id.frameLayout, nbReauthenticationGeneralErrorFragment, "NB_REAUTHENTICATION_GENERAL_ERROR");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }
    }

    @Override
    public void goToPage(int position) {
        setNonSwipeableCurrentItem(position);
    }

    @Override
    public void passReauthenticationOptions(NBReauthenticationOptions nbReauthenticationOptions) {
        ((NBReauthenticationInstructionStepsFragment) nbReauthenticationViewPagerAdapter.getFragment(1)).setInstructions(nbReauthenticationOptions);
        setNonSwipeableCurrentItem(1);
    }
}
