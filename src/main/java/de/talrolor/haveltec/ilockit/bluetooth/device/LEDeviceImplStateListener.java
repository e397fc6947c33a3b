package de.talrolor.haveltec.ilockit.bluetooth.device;

import com.idevicesinc.sweetblue.DeviceStateListener;

/**
 * Forwards every state event to the handler of the given device.
 */
public final class LEDeviceImplStateListener implements DeviceStateListener{
	public final LEDeviceImpl device;

    public LEDeviceImplStateListener(final LEDeviceImpl device) {
		this.device = device;
			}

	@Override
	public final void onEvent(StateEvent event) {
		device._lambda$setUpConnect$0$LEDeviceImpl(event);
	}
}
