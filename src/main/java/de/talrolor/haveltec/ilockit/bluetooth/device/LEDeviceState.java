/*
 * Singleton that turns SweetBlue device state events into callbacks for two kinds of observers:
 * Listener objects held by BaseObservable, and ConnectionStateListener objects kept in a local
 * set. The public deviceStateListener field is the hook to hand to a device. Every event passes
 * through onDeviceStateEvent, which tests each state of interest independently, so one event can
 * fire several callbacks in the order of the tests. On entering short-term reconnect with no
 * Listener registered, it also starts LEService with its init action.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.DeviceStateListener;

import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Modul to receive and setting a device state.
 */
public final class LEDeviceState extends BaseObservable<LEDeviceState.Listener> {

    private static final String LOG_TAG = LEDeviceState.class.getName();

    /**
     * Created on the first getInstance call and never reset here, so every caller shares one set
     * of observers.
     */
    private static LEDeviceState instance = null;

    /**
     * A HashSet, so registering the same listener twice keeps one entry and that listener gets one
     * callback per event.
     */
    private Set<ConnectionStateListener> connectionStateListeners = new HashSet<>();

    private LEDeviceState(){ }

    public static LEDeviceState getInstance(){
        if(instance == null){
            instance = new LEDeviceState();
        }
        return instance;
    }

    /**
     * Pushes informations about device state to implemented listeners.
     */
    public DeviceStateListener deviceStateListener = stateEvent -> onDeviceStateEvent(stateEvent);

    public void onDeviceStateEvent(DeviceStateListener.StateEvent stateEvent) {
        Log.i(LOG_TAG , "stateEvent: "+ stateEvent);
        // Entering either INITIALIZED or CONNECTED gives one onConnected call per event. An event
        // entering CONNECTED and a later event entering INITIALIZED therefore call it twice.
        if (stateEvent.didEnter(BleDeviceState.INITIALIZED) || stateEvent.didEnter(BleDeviceState.CONNECTED)) {
            for (Listener listener : getListeners()) {
                listener.onConnected();
            }

            for(ConnectionStateListener l : connectionStateListeners){
                l.onConnected();
            }
        }
            if (stateEvent.didEnter(BleDeviceState.DISCONNECTED)) {

                for (Listener listener : getListeners()) {
                    listener.onDisconnected();
                }

                for(ConnectionStateListener l : connectionStateListeners){
                    // Only the ConnectionStateListener side receives the MAC address of the device
                    // that disconnected.
                    l.onDisconnected(stateEvent.macAddress());
                }
            }

            if (stateEvent.didEnter(BleDeviceState.RECONNECTING_LONG_TERM)) {

                for (Listener listener : getListeners()) {
                    listener.onReconnectLongTerm();
                }

            }

            if (stateEvent.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM)) {
    		//if the service is killed, the listener is gone im the stateEvent
            	try {
        	        if (StartApplication.getDevice() != null){
		
                	    // An empty Listener set is taken as the sign that nothing is observing
                	    // anymore. LEService is then started with the init action to set LE up
                	    // again.
                	    if(getListeners().isEmpty()){
                    	    Log.d(LOG_TAG, "listener was null init le new in service");
                    	    Intent i = new Intent(StartApplication.getAppContext(), LEService.class);
                        	i.setAction(LEService.ACTION_INTENT_INIT_LE);
                        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            	// By Java precedence this reads as (Utils check false and battery
                            	// optimizing on) or automatic reconnect off. Those cases start a
                            	// plain service; every other case on Android O and above starts a
                            	// foreground service.
                            	if(!Utils.isXiaomi() && StartApplication.getSettings().isBatteryOptimizing() || !StartApplication.getSettings().isAutomacticReconnect()){
                                    StartApplication.getAppContext().startService(i);
                                }else{
                                    StartApplication.getAppContext().startForegroundService(i);
                                }
                        		
                        	}else{
                            	StartApplication.getAppContext().startService(i);
                        	}
                    	}
                	}else{
                        Log.w(LOG_TAG, "deviceStateListener: device is null!");
                    }
                }catch(Exception e){
                    // Any failure while starting the service is only logged, so the
                    // onReconnectShortTerm callbacks below still run.
                    Log.e(LOG_TAG, "listener was null, want to init le service but this happen (hopefully the user can connect to ili) ->", e);
                }
                // Runs after the restart attempt; when the set was empty this loop calls nothing.
                for(Listener listener : getListeners()){
                    listener.onReconnectShortTerm();
                }
            }

            if (stateEvent.didEnter(BleDeviceState.SERVICES_DISCOVERED)) {
                for (Listener listener : getListeners()) {
                    listener.onServicesDiscovered();
                }
            }

            /*
            This will be called, when the last connection attempt is done.
             */
            if(stateEvent.didExit(BleDeviceState.RECONNECTING_LONG_TERM)){
                for(Listener l : getListeners()){
                    l.onExitReconnectingLongTerm();
                }
            }
    }

    /**
     * These listeners are dispatched only on connect and disconnect; they get no reconnect or
     * service discovery callbacks.
     */
    public void registerConnectionStateListener(ConnectionStateListener connectionStateListener){
        this.connectionStateListeners.add(connectionStateListener);
    }

    public void unregisterConnectionStateListener(ConnectionStateListener connectionStateListener){
        this.connectionStateListeners.remove(connectionStateListener);
    }

    public interface Listener {

        void onConnected();

        void onDisconnected();

        void onReconnectLongTerm();

        void onReconnectShortTerm();
        
        void onServicesDiscovered();

        void onExitReconnectingLongTerm();

    }

    public interface ConnectionStateListener {

        void onConnected();

        void onDisconnected(String mac);
    }


}
