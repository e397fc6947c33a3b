/*
 * Extends the base activity with a pager screen. The pager layout is placed in the base frame with
 * the toolbar hidden, and later setContentView calls go into the pager layout's own frame. Page
 * scroll positions flow from the pager view to this activity and on to one optional Listener.
 * Subclasses choose a swipeable pager with tabs or a non-swipeable one by which adapter method
 * they call.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;

public class BaseViewPagerActivity extends BaseActivity implements BaseViewPagerViewMvcImpl.Listener {
    private BaseViewPagerViewMvcImpl baseViewPagerViewMvc;

    private Listener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseViewPagerViewMvc = new BaseViewPagerViewMvcImpl(LayoutInflater.from(this), null);
        hideToolbar();
        baseViewPagerViewMvc.registerListener(this);

        // super.setContentView is BaseActivity's overload, which puts the pager root into the base
        // layout's frame. This class's own overloads would put the pager root inside itself.
        super.setContentView(baseViewPagerViewMvc.getRootView());
    }

    @Override
    public void setContentView(int layoutResID) {
        baseViewPagerViewMvc.setContentView(layoutResID);
    }

    public void setContentView(View view){
        baseViewPagerViewMvc.setContentView(view);

    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        baseViewPagerViewMvc.setContentView(view, params);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Scroll events are unsubscribed while stopped and subscribed again in onResume. The
        // subscription made in onCreate covers the first start.
        baseViewPagerViewMvc.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        baseViewPagerViewMvc.registerListener(this);
    }

    protected void hideTabLayout() {
        baseViewPagerViewMvc.hideTabLayout();
    }

    /**
     * Holds one listener only, so a second call replaces the first.
     */
    protected void registerListener(Listener listener) {

        this.listener = listener;
    }

    protected void unregisterListener() {
        this.listener = null;
    }

    protected void initAdapter(FragmentPagerAdapter adapter) {
        baseViewPagerViewMvc.initAdapter(adapter);
    }

    protected void initNonSwipableAdapter(FragmentPagerAdapter adapter) {
        baseViewPagerViewMvc.initNonSwipableAdapter(adapter);
    }

    protected void hideNonSwipeableViewPager() {
        baseViewPagerViewMvc.hideNonSwipeableViewPager();
    }

    /**
     * These two target the swipeable pager. The non-swipeable pager has its own pair of methods
     * below.
     */
    protected void setViewPagerCurrentItem(int index) {
        baseViewPagerViewMvc.setCurrentItem(index);
    }

    protected int getViewPagerCurrentItem() {
        return baseViewPagerViewMvc.getCurrentItem();
    }

    protected void setNonSwipeableCurrentItem(int index) {
        baseViewPagerViewMvc.setCurrentItemOfNonSwipeable(index);
    }

    protected int getNonSwipeableCurrentItem() {
        return baseViewPagerViewMvc.getCurrentItemOfNonSwipeable();
    }

    public interface Listener {
        void onPageScrolled(int position);
    }

    /**
     * Fires on every scroll step, not only when a page is chosen. Without a listener (none set yet,
     * or unregistered while stopped) the step goes unreported.
     */
    @Override
    public void onPageChanged(int position) {

        if (listener != null) {
            listener.onPageScrolled(position);
        }
    }
}
