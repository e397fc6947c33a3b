package de.talrolor.haveltec.ilockit.common;

/**
 * Something that listeners of {@code ListenerType} can register with.
 */
public interface Observable<ListenerType> {

	void registerListener( ListenerType listener );

	void unregisterListener( ListenerType listener );

	void stopAllListeners();
}
