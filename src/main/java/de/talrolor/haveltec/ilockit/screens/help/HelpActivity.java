/*
 * Shows a help web page in the navigation drawer screen, with the toolbar titled by the current
 * lock's nickname, or its name when no nickname is set. onCreate picks the page, builds the view,
 * subscribes to it and loads the page. The view reports loading progress through
 * onProgressUpdated, which toggles the progress bar. Back presses walk the web history before
 * leaving for the home screen. The subscription is dropped in onStop and restored in onRestart.
 */
package de.talrolor.haveltec.ilockit.screens.help;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.drawerlayout.widget.DrawerLayout;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

import java.util.Locale;

public class HelpActivity extends BaseNavDrawerActivity implements HelpViewMvc.Listener {

   final private static String LOG_TAG = HelpActivity.class.getName();

    private HelpViewMvc helpViewMvc;
    private DrawerLayout drawer;
    private String link;
    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        Bundle mBundle = getIntent().getExtras();
        if(mBundle!=null){
            // Any non-null extras bundle takes this branch, so link ends up null when the bundle
            // lacks LINK_ID.
            link = mBundle.getString("LINK_ID");
            Log.d(LOG_TAG, "onCreate: mBundle is not null "+ link);
        } else {

            // Compares the default locale's display-language name, so only an exact "English"
            // match selects the English page and every other language gets the other one.
            if(Locale.getDefault().getDisplayLanguage().equals("English")) {
                Log.d(LOG_TAG, "IS ENGLISH");
                link = "https://helpdesk.example/hc/en-150";
            } else {
                link = "https://helpdesk.example/hc/de";
            }

        }

        helpViewMvc = new HelpViewMvcImpl(LayoutInflater.from(this), null);
        helpViewMvc.registerListener(this);
        helpViewMvc.webViewLoadUrl(link);

        String toolbarHelpNickName;

        if(StartApplication.getLock().getNickName() == null){
            toolbarHelpNickName = StartApplication.getLock().getName();
        } else {
            toolbarHelpNickName = StartApplication.getLock().getNickName();
        }

        setToolbarText(getString(R.string.activity_help), toolbarHelpNickName);


        setContentView(helpViewMvc.getRootView());

    }

    public void refreshUI(){

        String toolbarHelpNickName;

        if(StartApplication.getLock().getNickName() == null){
            toolbarHelpNickName = StartApplication.getLock().getName();
        } else {
            toolbarHelpNickName = StartApplication.getLock().getNickName();
        }

        setToolbarText(getString(R.string.activity_help), toolbarHelpNickName);
    }

    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        refreshUI();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        helpViewMvc.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        helpViewMvc.unregisterListener(this);
    }

    @Override
    public void onBackPressed() {
        // webViewGoBack returns false only when the web view has no earlier page, so a back press
        // on the first page opens HomeActivity and finishes this screen.
        if (!helpViewMvc.webViewGoBack()) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    @Override
    public void onProgressUpdated(int newProgress) {
        // Only exactly 100 hides the bar; any lower value, such as 10 when a new page starts
        // loading, shows it again.
        if(newProgress == 100){
            helpViewMvc.hideProgress();
        }else{
            helpViewMvc.showProgress();
        }
    }
}
