package de.talrolor.haveltec.ilockit.screens.common;

/**
 * An MVC View that reports user interactions to registered listeners.
 *
 * @param <ListenerType> Type of Interface
 */
public interface ObservableViewMvc<ListenerType> extends ViewMvc {

    void registerListener(ListenerType listener);

    void unregisterListener(ListenerType listener);
}
