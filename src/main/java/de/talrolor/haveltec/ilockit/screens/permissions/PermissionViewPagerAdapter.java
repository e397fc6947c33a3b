/*
 * Builds the permission pages from two conditions: whether PowerManagement reports battery
 * optimization as available, and whether the device runs Android M or later. Location is page 0 in
 * every case. On M or later a BATTERY page follows, and a POWER_MANAGEMENT page comes last
 * whenever optimization is available, giving 3, 2, 2 or 1 pages. getItem and getCount must agree
 * on these four cases, and PermissionFragment relies on the same indices when it jumps to pages 1
 * and 2.
 */
package de.talrolor.haveltec.ilockit.screens.permissions;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.power.PowerManagement;

import java.util.Map;

public class PermissionViewPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fm;
    private Context context;

    private Map<Integer, String> fragmentTags;



    public PermissionViewPagerAdapter(FragmentManager fm, int behavior, Context context) {
        super(fm, behavior);
        this.fm = fm;
        this.context = context;
    }

    @Override
    public Fragment getItem(int i) {
        // Both conditions are read again on every call, so the pages follow the device state at
        // the moment the pager asks for a page.
        if(PowerManagement.isBatteryOptimizationAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            switch (i){
                case 0: return PermissionFragment.newInstance(R.drawable.ic_location_on_orange_24dp, context.getString(R.string.fragment_gps_permission_txt), PermissionRequests.LOCATION);
                case 1: return PermissionFragment.newInstance(R.drawable.icons_einstellungsmenue_gelb_energiesparen, context.getString(R.string.alert_battery_optimization_msg), PermissionRequests.BATTERY);
                case 2: return PermissionFragment.newInstance(R.drawable.icons_einstellungsmenue_gelb_energiesparen, PowerManagement.getMessageForBrand(context), PermissionRequests.POWER_MANAGEMENT);
            }
        }else if(!PowerManagement.isBatteryOptimizationAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            switch (i){
                case 0: return PermissionFragment.newInstance(R.drawable.ic_location_on_orange_24dp, context.getString(R.string.fragment_gps_permission_txt), PermissionRequests.LOCATION);
                case 1: return PermissionFragment.newInstance(R.drawable.icons_einstellungsmenue_gelb_energiesparen, context.getString(R.string.alert_battery_optimization_msg), PermissionRequests.BATTERY);
            }
        }else if(PowerManagement.isBatteryOptimizationAvailable(context)){
            switch (i){
                case 0: return PermissionFragment.newInstance(R.drawable.ic_location_on_orange_24dp, context.getString(R.string.fragment_gps_permission_txt), PermissionRequests.LOCATION);
                case 1: return PermissionFragment.newInstance(R.drawable.icons_einstellungsmenue_gelb_energiesparen, PowerManagement.getMessageForBrand(context), PermissionRequests.POWER_MANAGEMENT);
            }
        }else{
            switch (i){
                case 0: return PermissionFragment.newInstance(R.drawable.ic_location_on_orange_24dp, context.getString(R.string.fragment_gps_permission_txt), PermissionRequests.LOCATION);
            }
        }
        // Reached only for an index beyond the page count of the current case.
        return null;
    }

    @Override
    public int getCount() {
        if(PowerManagement.isBatteryOptimizationAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return 3;
        }else if(!(PowerManagement.isBatteryOptimizationAvailable(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return 2;
        }else if(PowerManagement.isBatteryOptimizationAvailable(context)){
            // Reached only below M with optimization available: location plus the power-management
            // page.
            return 2;
        }else {
            // Below M with no optimization available, only the location page remains.
            return 1;
        }
    }
}
