/*
 * Holds a set of listeners of a generic type, with register, unregister and clear-all operations
 * and a snapshot read for notifying them.
 */
package de.talrolor.haveltec.ilockit.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BaseObservable<ListenerType> implements Observable<ListenerType>{
	
	/**
	 * HashSet equality decides duplicates, and iteration order is unspecified.
	 */
	private Set<ListenerType> listeners = new HashSet<>();

	@Override
	public void registerListener( final ListenerType listener ) {
		if ( ! this.listeners.contains( listener ) ) {
			this.listeners.add( listener );
		}
	}

	@Override
	public void unregisterListener( final ListenerType listener ) {
		this.listeners.remove( listener );
	}

	@Override
	public void stopAllListeners() {
		listeners.clear();
	}

	public Set<ListenerType> getListeners() {
		// Returns a read-only copy, so callers may iterate while listeners are added or removed.
		return Collections.unmodifiableSet( new HashSet<>( listeners ) );
	}

}
