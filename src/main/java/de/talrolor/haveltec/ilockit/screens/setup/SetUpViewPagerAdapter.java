/*
 * Supplies five set-up pages to the pager in fixed order: press-taster, taster, connect,
 * colour-code creation and success. instantiateItem records the tag of each page the pager creates
 * or reattaches, so getFragment can later fetch the live fragment for a position through the same
 * FragmentManager.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.SetUpCreateColorCodeFragment;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectFragment;
import de.talrolor.haveltec.ilockit.screens.setup.taster.SetUpPressTasterFragment;
import de.talrolor.haveltec.ilockit.screens.setup.taster.SetUpTasterFragment;

import java.util.HashMap;
import java.util.Map;

public class SetUpViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Maps position to fragment tag; a position is absent until its page has been instantiated.
     */
    private Map<Integer, String> fragmentTags;
    private FragmentManager fragmentManager;

    public SetUpViewPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
        fragmentTags = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new SetUpPressTasterFragment();
            case 1:
                return new SetUpTasterFragment();
            case 2:
                // reuse the connect fragment the pager has already added
                if (fragmentManager.findFragmentByTag("android:switcher:" + R.id.nonSwipeableViewPager + ":" + position)
                        != null) {
                    return fragmentManager.findFragmentByTag("android:switcher:" + R.id.nonSwipeableViewPager + ":" + position);
                } else {
                    return new SetUpConnectFragment();
                }
            case 3:
                return new SetUpCreateColorCodeFragment();
            case 4:
                return new SetUpSuccessFragment();
            default:
                // getCount limits positions to 0..4, so the pager never asks for this case.
                return null;
        }
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns the fragment the manager already holds under the page tag, or one from
        // getItem, so the tag is refreshed after recreation too.
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof Fragment) {
            // record the fragment tag here.
            Fragment f = (Fragment) obj;
            String tag = f.getTag();
            fragmentTags.put(position, tag);
        }
        return obj;
    }

    public Fragment getFragment(int position) {
        String tag = fragmentTags.get(position);
        // null when the page has not been instantiated yet; the lookup below can also return null
        // if the manager no longer holds that fragment.
        if (tag == null)
            return null;
        return fragmentManager.findFragmentByTag(tag);
    }
}
