/*
 * Holds a pager layout with a swipeable ViewPager, a NonSwipeableViewPager, a TabLayout and a
 * content frame. One pager is used at a time: setting an adapter on one hides the other, and only
 * the swipeable pager is tied to the tabs. Both pagers report scroll positions to the registered
 * listeners. Content views are added to the frame the same way as in the base view.
 */
package de.talrolor.haveltec.ilockit.screens.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.pager.NonSwipeableViewPager;

public class BaseViewPagerViewMvcImpl extends BaseObservableViewMvc<BaseViewPagerViewMvcImpl.Listener> {

    private ViewPager viewPager;
    private FrameLayout viewStub;
    private TabLayout tabLayout;
    private NonSwipeableViewPager nonSwipeableViewPager;

    /**
     * Package-private, so only classes in this package can implement it; BaseViewPagerActivity
     * does.
     */
    interface Listener {
        void onPageChanged(int position);
    }

    public BaseViewPagerViewMvcImpl(LayoutInflater inflater, ViewGroup parent){

        inflateRootLayout(inflater, parent);

        viewPager = findViewById(R.id.viewPager);
        nonSwipeableViewPager = findViewById(R.id.nonSwipeableViewPager);
        tabLayout = findViewById(R.id.tabLayout);
        viewStub = findViewById(R.id.frameLayout);
        // onPageScrolled fires many times during a drag, and ViewPager passes the index of the
        // leftmost visible page. Swiping from page 1 to page 2 therefore reports 1 repeatedly,
        // then 2 once the new page settles. Selection and scroll-state changes are not forwarded.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for(Listener listener : getListeners()) {
                    listener.onPageChanged(position);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The non-swipeable pager forwards positions the same way, so listeners cannot tell which
        // pager moved.
        nonSwipeableViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for(Listener listener : getListeners()) {
                    listener.onPageChanged(position);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The non-swipeable pager is hidden, and the tabs take their titles and selection from the
     * swipeable pager's adapter.
     */
    public void initAdapter(FragmentPagerAdapter adapter){
        nonSwipeableViewPager.setVisibility(View.GONE);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The tabs are not set up here and stay visible unless hideTabLayout is also called.
     */
    public void initNonSwipableAdapter(FragmentPagerAdapter adapter){
        viewPager.setVisibility(View.GONE);
        nonSwipeableViewPager.setAdapter(adapter);
    }

    private void inflateRootLayout(LayoutInflater inflater, ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.activity_base_view_pager, parent, false);
        setRootView(rootView);
    }

    /**
     * As in the base view, a missing frame makes these methods do nothing, and each call appends a
     * child that fills the frame.
     */
    public void setContentView(int layoutId) {
        if (viewStub != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View child = inflater.inflate(layoutId, viewStub, false);
            viewStub.addView(child,params);
        }
    }

    public void setContentView(View view) {
        if (viewStub != null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewStub.addView(view,params);
        }
    }

    public void setContentView(View view, ViewGroup.LayoutParams params){
        if (viewStub != null) {
            viewStub.addView(view, params);
        }

    }

    /**
     * Acts on the swipeable pager only. If only initNonSwipableAdapter was used, use the
     * non-swipeable methods instead.
     */
    public void setCurrentItem(int item){
        viewPager.setCurrentItem(item);
    }

    public int getCurrentItem(){
       return viewPager.getCurrentItem();
    }

    public void hideTabLayout(){
        tabLayout.setVisibility(View.GONE);
    }

    public void setCurrentItemOfNonSwipeable(int item) {
        nonSwipeableViewPager.setCurrentItem(item);
    }

    public int getCurrentItemOfNonSwipeable() {
       return nonSwipeableViewPager.getCurrentItem();
    }

    public void hideNonSwipeableViewPager() {
        nonSwipeableViewPager.setVisibility(View.GONE);
    }
}
