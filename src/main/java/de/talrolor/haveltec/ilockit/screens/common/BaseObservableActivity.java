package de.talrolor.haveltec.ilockit.screens.common;

import de.talrolor.haveltec.ilockit.common.Observable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class implements the observer pattern.
 * Its subclasses are Activities with Listener
 *
 * @param <ListenerType> Type of Interface
 */
public class BaseObservableActivity<ListenerType> extends BaseActivity implements Observable<ListenerType> {

    /**
     * A HashSet, so registering the same listener twice has no extra effect. Listeners are
     * notified in no fixed order.
     */
    private Set<ListenerType> listeners = new HashSet<>();

    /**
     * Registers a {@code Listener} to be notified of events.
     *
     * @param listener a listener of {@code ListenerType} type
     */
    @Override
    public void registerListener(ListenerType listener) {
        listeners.add(listener);
    }

    /**
     * Removes a {@code Listener} from being notified of events.
     *
     * @param listener a listener of {@code ListenerType} type
     */
    @Override
    public void unregisterListener(ListenerType listener) {
        listeners.remove(listener);
    }

    /**
     * Removes every {@code Listener} from being notified of events.
     */
    @Override
    public void stopAllListeners() {
        listeners.clear();
    }

    public Set<ListenerType> getListeners(){
        // Returns a read-only snapshot. Listeners can then register or unregister while a caller
        // loops over the result.
        return Collections.unmodifiableSet(new HashSet<>(listeners));
    }
}
