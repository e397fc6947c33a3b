package de.talrolor.haveltec.ilockit.bluetooth.manager;

import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.ManagerStateListener$_CC;
import com.idevicesinc.sweetblue.utils.Event;

/**
 * Same forwarding as the sibling listener, except that state events go to the scan-and-connect
 * handler of the held LEManagerImpl.
 */
public final class _$$Lambda$LEManagerImpl$lSUseZ6BrYWc82LPCNdctcHp9XE implements ManagerStateListener {
    public final LEManagerImpl f$0;

    public _$$Lambda$LEManagerImpl$lSUseZ6BrYWc82LPCNdctcHp9XE(LEManagerImpl lEManagerImpl) {
        this.f$0 = lEManagerImpl;
    }

    @Override
    public final void onEvent(ManagerStateListener.StateEvent stateEvent) {
        this.f$0._lambda$scanAndConnect$0$LEManagerImpl(stateEvent);
    }

    @Override
    public void onEvent(Event e) {
        ManagerStateListener$_CC.$default$onEvent(this, e);
    }
}
