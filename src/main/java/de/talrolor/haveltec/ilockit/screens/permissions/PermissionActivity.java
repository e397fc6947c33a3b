/*
 * Shows the permission pages as a full-screen pager that the user can't swipe, so only the pages
 * themselves move it on. They do this by calling setCurrentItem through
 * PermissionViewPagerListener, and the call is forwarded to setNonSwipeableCurrentItem. The
 * activity registers itself as the pager listener in onCreate and again in onResume, and drops it
 * in onStop, so scroll callbacks are only logged while it is visible.
 */
package de.talrolor.haveltec.ilockit.screens.permissions;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseViewPagerActivity;

public class PermissionActivity extends BaseViewPagerActivity implements BaseViewPagerActivity.Listener, PermissionViewPagerListener {

    private static final String LOG_TAG = PermissionActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_permission);
        registerListener(this);
        initNonSwipableAdapter(new PermissionViewPagerAdapter(getSupportFragmentManager(),FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT, this));
    }

    @Override
    public void onPageScrolled(int i) {
        Log.d(LOG_TAG, "onPageScrolled: " + i);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the listener again because onStop removed it, and coming back from a settings
        // screen passes through onResume, not onCreate.
        registerListener(this);
    }

    @Override
    public void setCurrentItem(int item) {
        setNonSwipeableCurrentItem(item);
    }
}
