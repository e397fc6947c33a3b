package de.talrolor.haveltec.ilockit.screens.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An MVC View with a set of listeners, as BaseObservableActivity has for activities.
 *
 * @param <ListenerType> Type of Interface
 */
public abstract class BaseObservableViewMvc<ListenerType> extends BaseViewMvc implements ObservableViewMvc<ListenerType> {

    private Set<ListenerType> listeners = new HashSet<>();

    @Override
    public void registerListener(ListenerType listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(ListenerType listener) {
        listeners.remove(listener);
    }

    protected Set<ListenerType> getListeners() {
        // A snapshot, so a listener may unregister itself while the caller loops over the result.
        return Collections.unmodifiableSet(new HashSet<>(listeners));
    }
}
