/*
 * Supplies the five fixed pages of the reauthentication pager in order: options, instruction
 * steps, the yes/no page, the search-and-connect page and the success page. FragmentPagerAdapter
 * reuses existing fragments instead of calling getItem again. So instantiateItem records each
 * page's fragment tag, and getFragment finds the live instance through the FragmentManager by that
 * tag.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationInstructionStepsFragment;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions.NBReauthenticationOptionsFragment;

import java.util.HashMap;
import java.util.Map;

public class NBReauthenticationViewPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private Map<Integer, String> fragmentTags;

    public NBReauthenticationViewPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
        fragmentTags = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new NBReauthenticationOptionsFragment();
            case 1:
                return new NBReauthenticationInstructionStepsFragment();
            case 2:
                return new NBReauthenticationTasterFragment();
            case 3:
                return new NBReauthenticationFragment();
            case 4:
                return new NBReauthenticationSuccessFragment();
            default:
                // Not reached through the pager, since getCount limits positions to 0 to 4.
                return null;
        }
    }

    @Override
    public int getCount() {
        return 5;
    }


    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object object = super.instantiateItem(container, position);
        if (object instanceof Fragment) {
            String tag = ((Fragment) object).getTag();
            fragmentTags.put(position, tag);
        }
        return object;
    }

    public Fragment getFragment(int position) {
        String tag = fragmentTags.get(position);
        if (tag != null) {
            return fragmentManager.findFragmentByTag(tag);
        }
        // A position that was never instantiated has no tag and yields null. A recorded tag can
        // also resolve to null once the manager has removed that fragment.
        return null;
    }
}
