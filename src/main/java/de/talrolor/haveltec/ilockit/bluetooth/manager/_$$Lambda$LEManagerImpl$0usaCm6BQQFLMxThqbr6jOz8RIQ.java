package de.talrolor.haveltec.ilockit.bluetooth.manager;

import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.ManagerStateListener$_CC;
import com.idevicesinc.sweetblue.utils.Event;

/**
 * Forwards manager state events to the LEManagerImpl it was built with. The generic Event overload
 * uses the interface's default handling.
 */
public final class _$$Lambda$LEManagerImpl$0usaCm6BQQFLMxThqbr6jOz8RIQ implements ManagerStateListener {
    public final LEManagerImpl f$0;

    public _$$Lambda$LEManagerImpl$0usaCm6BQQFLMxThqbr6jOz8RIQ(LEManagerImpl lEManagerImpl) {
        this.f$0 = lEManagerImpl;
    }

    @Override
    public final void onEvent(ManagerStateListener.StateEvent stateEvent) {
        this.f$0._lambda$new$1$LEManagerImpl(stateEvent);
    }

    @Override
    public void onEvent(Event e) {
        ManagerStateListener$_CC.$default$onEvent(this, e);
    }
}
