package de.talrolor.haveltec.ilockit.screens.intro;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Supplies the five intro pages in this order: welcome one, welcome two, load battery,
 * installation, set up app. IntroActivity keys its controls to these indices.
 */
public class IntroViewPagerAdapter extends FragmentPagerAdapter {

    public IntroViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new IntroWelcomeOneFragment();
            case 1:
                return new IntroWelcomeTwoFragment();
            case 2:
                return new IntroWelcomeLoadBatteryFragment();
            case 3:
                return new IntroWelcomeInstallationFragment();
            case 4:
                return new IntroWelcomeSetUpAppFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 5;
    }
}
