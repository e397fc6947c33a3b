/*
 * Passes each discovery event it receives unchanged to the home screen's
 * scanAfterFetchDeviceFromServerEvent method.
 */
package de.talrolor.haveltec.ilockit.screens.home;

import com.idevicesinc.sweetblue.DiscoveryListener;

public final class DiscoveryEventForwarder implements DiscoveryListener {
    public final HomeActivity activity;

    public DiscoveryEventForwarder(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    @Override
    public final void onEvent(DiscoveryListener.DiscoveryEvent event) {
        activity.scanAfterFetchDeviceFromServerEvent(event);
    }
}
