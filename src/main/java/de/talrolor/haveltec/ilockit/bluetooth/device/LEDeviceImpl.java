/*
 * Manages one Bluetooth LE lock through the SweetBlue library. It picks and connects a lock during
 * set-up, reconnects it later by direct connect, foreground scan or Android background scan, and
 * reads, writes and subscribes to its GATT characteristics. The shared models in StartApplication
 * (device, lock, settings, key fob) are both input and output: reads parse raw bytes into them,
 * set-up and reconnect store them through database tasks, and do-not-disturb writes them back to
 * the lock. One of the init overloads must run first, because it creates the reader, writer,
 * notifier and manager helpers. Registered listeners receive read and write results, lock state
 * changes, connection progress and set-up events, while the SharedPreferences flags
 * IS_BACKGROUND_SCAN_RUNNING and IS_BACKGROUND_CONNECT_RUNNING mark background work in progress.
 */
package de.talrolor.haveltec.ilockit.bluetooth.device;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.idevicesinc.sweetblue.BleCharacteristic;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManagerState;
import com.idevicesinc.sweetblue.BleService;
import com.idevicesinc.sweetblue.BondListener;
import com.idevicesinc.sweetblue.DeviceConnectListener;
import com.idevicesinc.sweetblue.DiscoveryListener;
import com.idevicesinc.sweetblue.ManagerStateListener;
import com.idevicesinc.sweetblue.NotificationListener;
import com.idevicesinc.sweetblue.ReadWriteListener;
import com.idevicesinc.sweetblue.ScanFilter;
import com.idevicesinc.sweetblue.ScanOptions;
import com.idevicesinc.sweetblue.utils.Interval;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.LEBond;
import de.talrolor.haveltec.ilockit.bluetooth.LEReader;
import de.talrolor.haveltec.ilockit.bluetooth.LEWriter;
import de.talrolor.haveltec.ilockit.bluetooth.LeNotify;
import de.talrolor.haveltec.ilockit.bluetooth.ReconnectFilter;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.receiver.ScanReceiver;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.BaseObservable;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.Converters;
import de.talrolor.haveltec.ilockit.helper.LockUtil;
import de.talrolor.haveltec.ilockit.helper.Notifications;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.movement.MovementCheckService;
import de.talrolor.haveltec.ilockit.location.LocationService;
import de.talrolor.haveltec.ilockit.screens.alarm.AlarmActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock.Lockstate;
import de.talrolor.haveltec.ilockit.screens.settings.AlarmSettings;
import de.talrolor.haveltec.ilockit.screens.settings.AutomaticSettings;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpErrorCallback;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.SetUpCreateColorCodeListener;
import de.talrolor.haveltec.ilockit.screens.setup.connect.SetUpConnectListener;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddAlarm;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddLockstate;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateKeyFob;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbAddOrUpdateSettings;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateAll;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import static com.idevicesinc.sweetblue.utils.Uuids.BATTERY_LEVEL;
import static de.talrolor.haveltec.ilockit.bluetooth.device.Lockstates.ERROR_BLOCK_LOCK_WHILE_CLOSING;
import static de.talrolor.haveltec.ilockit.bluetooth.device.Lockstates.ERROR_BLOCK_LOCK_WHILE_OPENING;
import static de.talrolor.haveltec.ilockit.bluetooth.device.Lockstates.ERROR_LOCK_MOVE_WHILE_CLOSING;
import static de.talrolor.haveltec.ilockit.bluetooth.device.Lockstates.LOCKED;
import static de.talrolor.haveltec.ilockit.bluetooth.device.Lockstates.UNLOCKED;
import static de.talrolor.haveltec.ilockit.constants.Constants.ALARM;
import static de.talrolor.haveltec.ilockit.constants.Constants.ALARM_CONFIG;
import static de.talrolor.haveltec.ilockit.constants.Constants.ALARM_TIME;
import static de.talrolor.haveltec.ilockit.constants.Constants.AUTH_SERVICE;
import static de.talrolor.haveltec.ilockit.constants.Constants.AUTO_OPEN_CLOSE;
import static de.talrolor.haveltec.ilockit.constants.Constants.DISTANCE_CLOSE;
import static de.talrolor.haveltec.ilockit.constants.Constants.DISTANCE_OPEN;
import static de.talrolor.haveltec.ilockit.constants.Constants.FIRMWARE_VERSION;
import static de.talrolor.haveltec.ilockit.constants.Constants.KEY_FOB_AUTO_MODE;
import static de.talrolor.haveltec.ilockit.constants.Constants.KEY_FOB_RECONNECT_INTERVAL;
import static de.talrolor.haveltec.ilockit.constants.Constants.LOCKSTATE;
import static de.talrolor.haveltec.ilockit.constants.Constants.OTHERS;
import static de.talrolor.haveltec.ilockit.constants.Constants.PERSONAL_CODE;
import static de.talrolor.haveltec.ilockit.constants.Constants.SERVICE;
import static de.talrolor.haveltec.ilockit.constants.Constants.SHARE_CODE;
import static de.talrolor.haveltec.ilockit.constants.Constants.TON;

public class LEDeviceImpl extends BaseObservable<LEDevice.Listener> implements LEDevice, LEManager.Listener {

	static final String LOG_TAG = LEDeviceImpl.class.getName();

	/**
	 * Single instance, created lazily by getInstance; getInstance does not call init, so callers
	 * must do that before using any other method.
	 */
	private static LEDeviceImpl instance = null;

	private LEDeviceImpl() {
		// Exists only to defeat instantiation.
	}

	public static LEDeviceImpl getInstance() {
		if (instance == null) {
			instance = new LEDeviceImpl();
		}
		return instance;
	}

	/**
	 * These helpers stay null until one of the init overloads has run, and every read, write, scan
	 * and subscribe path relies on them.
	 */
	private LEWriter leWriter;
	private LEReader leReader;
	private SharedPreferencesManager sharedPreferencesManager;
	private LeNotify leNotify;
	private LEManager leManager;
	private LEBond leBond;
	private LEDeviceState leDeviceState;
	private NoBondManager noBondManager;


	/**
	 * Candidate devices from set-up scanning; setUpConnect tries them in order, starting at
	 * nextDevice.
	 */
	private List<BleDevice> devices = new ArrayList<>();

	/**
	 * Index of the candidate being tried. It advances after a final connect failure or after three
	 * no-bond disconnects, and goes back to 0 when a device is initialised or the list runs out.
	 */
	private int nextDevice = 0;
	/**
	 * Result of the last getDeviceTypeFromConnect call, kept between calls. initDeviceBond builds
	 * its Lock from it, and a connect that finds neither characteristics nor the auth service
	 * returns the previous value.
	 */
	private DeviceTypes deviceTypes = DeviceTypes.NULL;
	/**
	 * Sets, so a listener registered twice still receives each event once.
	 */
	private Set<LESubscribeListener> leSubscribeListeners = new HashSet<>();
	private Set<ProgressListener> progressListeners = new HashSet<>();
	private SetUpConnectListener setUpConnectListener;
	private SetUpCreateColorCodeListener setUpCreateColorCodeListener;
	private SetUpErrorCallback setUpErrorCallback;
	private DbAddLock dbAddLock;

	/**
	 * Lock built during bonded set-up by initDeviceBond; while it is not null, getLongTermKey and
	 * setLongTermKey use it in place of the application lock.
	 */
	private Lock lock;

	/**
	 * Counts how often a no-bond candidate enters DISCONNECTED or RECONNECTING_SHORT_TERM during
	 * set-up; the third entry abandons that candidate.
	 */
	private int nobondConnectTries = 0;
	/**
	 * Set once scanReconnect finds the lock; onManagerStateChanged reads it to tell a successful
	 * scan from one that ended without a result.
	 */
	private boolean isILIFound = false;

	/**
	 * Creates the helpers. When an application device already exists, the shared state listener is
	 * attached at once, so state changes of a restored device are tracked even before any
	 * reconnect.
	 */
	@Override
	public void init() {
		leWriter = new LEWriter();
		leReader = new LEReader();
		sharedPreferencesManager = SharedPreferencesManager.getInstance();
		leManager = LEManagerImpl.getInstance();
		leBond = new LEBond(this);
		leNotify = new LeNotify();
		leDeviceState = LEDeviceState.getInstance();
		noBondManager = NoBondManagerImpl.getInstance();

		if(StartApplication.getDevice() != null) {
			StartApplication.getDevice().setListener_State(leDeviceState.deviceStateListener);
		}
	}

	/**
	 * Same helper set-up as init(), plus the list of set-up candidates. No state listener is
	 * attached here, since setUpConnect has not yet chosen the device.
	 */
	@Override
	public void init(List<BleDevice> devices) {
		this.devices = devices;
		leWriter = new LEWriter();
		leReader = new LEReader();
		sharedPreferencesManager = SharedPreferencesManager.getInstance();
		leManager = LEManagerImpl.getInstance();
		leBond = new LEBond(this);
		leNotify = new LeNotify();
		leDeviceState = LEDeviceState.getInstance();
		noBondManager = NoBondManagerImpl.getInstance();
	}

	/**
	 * Connects devices[nextDevice] and branches on the detected lock type. A final connect failure
	 * moves on to the next candidate by recursion. When nextDevice runs past the list, get throws
	 * IndexOutOfBoundsException, which resets the index and reports searchError. Example: with two
	 * candidates that both fail, the calls try index 0, then 1, then index 2 lands in the catch.
	 */
	@Override
	public void setUpConnect() {

		try {
			devices.get(nextDevice).connect(new DeviceConnectListener() {
				@Override
				public void onEvent(ConnectEvent connectEvent) {
					if (connectEvent.wasSuccess()) {
						// The connected device becomes the application device before any step
						// below, because read, write and initDevice all act on
						// StartApplication.getDevice().
						StartApplication.setDevice(connectEvent.device());

						// Automatic reconnect is switched on in both branches; only the battery
						// optimizing flag depends on the Android version, and it is true from Oreo
						// up.
						if (Utils.isOreoOrHigher()) {
							StartApplication.getSettings().setAutomacticReconnect(true);
							StartApplication.getSettings().setBatteryOptimizing(true);
						} else {
							StartApplication.getSettings().setAutomacticReconnect(true);
							StartApplication.getSettings().setBatteryOptimizing(false);
						}
						switch (getDeviceTypeFromConnect(connectEvent)) {
							case CLASSIC: {
								// Classic locks are bonded first. initDevice runs once bonding
								// succeeds or is already in progress or done; any other bond
								// status leaves set-up waiting with no callback.
								connectEvent.device().bond(new BondListener() {
									@Override
									public void onEvent(BondEvent event) {

										switch (event.status()) {
											case SUCCESS:
											case ALREADY_BONDING_OR_BONDED:

												initDevice(event.device());
												break;
											default:
												break;
										}

									}
								});
								break;
							}
							case CLASSIC_V2:
							case PLUS:

								// CLASSIC_V2 and PLUS locks carry a personal code, and reading it
								// shows whether the lock has already been configured.
								read(SERVICE, PERSONAL_CODE, new Listener() {
									@Override
									public void onSuccess(ReadWriteListener.ReadWriteEvent event) {
										byte[] data = event.data();

										/* 0x63 (99) in the first byte means the personal code is not set */
										if (data[0] != 0x63) {
											// An existing code is stored on the application lock
											// and passed to the connect listener as the selected
											// colour code, and then the device is initialised at
											// once. When the code is unset, initDevice is not
											// called from here.
											Log.d(LOG_TAG, "onEvent: PERSONAL CODE ALREADY SET");
											Log.d(LOG_TAG, "onEvent: " + Utils.formatByteCode(data));
											StartApplication.getLock().setPersCode(Utils.formatByteCode(data));
											if (setUpConnectListener != null) {
												setUpConnectListener.onColorCodeSelected(Utils.formatByteCode(data));
											}
											initDevice(event.device());
										}

										// onConnectSuccess(true) is reported whether or not the
										// code was already set.
										if(setUpConnectListener != null) {
											setUpConnectListener.onConnectSuccess(true);
										}

									}

									@Override
									public void onFailed(ReadWriteListener.Status status) {
										Log.e(LOG_TAG, "onFailed: personal code set up " + status);
									}
								});
								break;
							case GPS:
							case NON_BOND:


								// Only the first character of the app version is checked. For
								// "2.9", getNumericValue gives 2, which is below 3, so
								// oldAppVersion is reported, and set-up still continues with the
								// lines below.
								if (Character.getNumericValue(StartApplication.getAppVersion().charAt(0)) < 3) {
									Log.d(LOG_TAG, "old app version");
									if(setUpErrorCallback != null) {
										setUpErrorCallback.oldAppVersion();
									}
								}

								// The no-bond manager receives this instance, the MAC address and
								// the native name, and then subscribes its own service channels.
								noBondManager.init(LEDeviceImpl.getInstance(), connectEvent.device().getMacAddress(), connectEvent.device().getName_native());
								noBondManager.subscribeServiceChannels();
								break;
						}

					} else if (connectEvent.isRetrying()) {
						Log.d(LOG_TAG, "set up connect is retrying " + connectEvent.failEvent().failureCountSoFar());
					} else {
						Log.d(LOG_TAG, "set up connect failed");

						// Moves to the next candidate; once the list is exhausted, the recursive
						// call ends in the catch below.
						nextDevice++;
						setUpConnect();
					}
				}
			});

			// This state listener counts only for locks flagged as no-bond. On the third entry
			// into DISCONNECTED or RECONNECTING_SHORT_TERM, it disconnects, clears the no-bond
			// flag, resets the counter and tries the next candidate.
			devices.get(nextDevice).setListener_State(stateEvent -> {
				if (stateEvent.didEnter(BleDeviceState.DISCONNECTED) || stateEvent.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM)) {
					Log.d(LOG_TAG, "setUpConnect: entering disconnected or reconnect short term");
					if (StartApplication.getLock().isNoBond()) {
						nobondConnectTries++;

						if (nobondConnectTries == 3) {
							Log.e(LOG_TAG, "set up connect no bond connect tries limit reached");
							stateEvent.device().disconnect();
							StartApplication.getLock().setNoBond(false);
							nobondConnectTries = 0;
							nextDevice++;
							setUpConnect();
						}
					}
				}
			});
		} catch (IndexOutOfBoundsException e) {
			// Resets the index so that a later set-up attempt starts again from the first
			// candidate.
			nextDevice = 0;
			if(setUpErrorCallback != null) {
				setUpErrorCallback.searchError();
			}
		}
	}


	/**
	 * Connects the stored application device without the state checks that reconnect makes. Every
	 * outcome, including a failed read, clears IS_BACKGROUND_CONNECT_RUNNING, so another
	 * background connect can be started later.
	 */
	@Override
	public void reconnectInBackground() {

		StartApplication.getDevice().connect(connectEvent -> {
			if (connectEvent.wasSuccess()) {
				SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);
				// No-bond locks skip both the full characteristic read and the notification
				// subscription on this path.
				if (!StartApplication.getLock().isNoBond()) {
					readAllCharacteristics(new TransactionInitListener() {
						@Override
						public void onSuccess() {
							// The order matters for ids: the lock row is updated first, then
							// settings and key fob take the lock id before they are stored. The
							// key fob is stored only when it has been set up.
							new DbUpdateLock().execute(StartApplication.getLock());
							StartApplication.getSettings().setId(StartApplication.getLock().getId());
							StartApplication.getKeyFob().setId(StartApplication.getLock().getId());

							new DbAddOrUpdateSettings().execute(StartApplication.getSettings());

							if(StartApplication.getKeyFob().isKeyFobSetUp()) {
								new DbAddOrUpdateKeyFob().execute(StartApplication.getKeyFob());
							}
						}

						@Override
						public void onFailed(ReadWriteListener.Status status) {
							Log.e(LOG_TAG, "reconnectInBackground->connectEvent->onFailed: reading all characteristics failed! \n" + status);
							SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);
						}
					});
					// Notifications are enabled right after the read is requested, without waiting
					// for its result.
					subscribeAllCharacteristics(true);
				}

				Log.d(LOG_TAG, "reconnectInBackground: was success!");
				// LEService is told to refresh after every successful connect, whether the lock is
				// bonded or no-bond.
				Intent startServiceIntent = new Intent(StartApplication.getAppContext(), LEService.class);
				startServiceIntent.setAction(LEService.ACTION_INTENT_REFRESH);
				StartApplication.getAppContext().startService(startServiceIntent);
			} else if (connectEvent.isRetrying()) {
				Log.d(LOG_TAG, "reconnectInBackground: is still retrying count: " + connectEvent.failEvent().failureCountSoFar());
				SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);
			} else {
				// After a final failure, LEService takes over and scans for the lock again.
				Log.e(LOG_TAG, "reconnectInBackground: failed in background, restart scan process");
				Intent startServiceIntent = new Intent(StartApplication.getAppContext(), LEService.class);
				SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);
				startServiceIntent.setAction(LEService.ACTION_INTENT_SCAN_FOR_DEVICE);
				StartApplication.getAppContext().startService(startServiceIntent);
			}

		});
	}

	/**
	 * Starts a connect only when the device is neither connecting nor INITIALIZED. While it is
	 * connecting, progress listeners are told that progress started; otherwise, given the outer
	 * check, the device is INITIALIZED and listeners get onProgressStop(true). Without an
	 * application device nothing happens.
	 */
	@Override
	public void reconnect() {
		if (StartApplication.getDevice() != null) {
			if (!StartApplication.getDevice().is(BleDeviceState.CONNECTING)
					&& !StartApplication.getDevice().is(BleDeviceState.BLE_CONNECTING)
					&& !StartApplication.getDevice().is(BleDeviceState.CONNECTING_OVERALL)
					&& !StartApplication.getDevice().is(BleDeviceState.INITIALIZED)) {
				Log.d(LOG_TAG, "reconnect: device=" + StartApplication.getDevice() + " MAC=" + StartApplication.getDevice().getMacAddress());

				for (ProgressListener l : progressListeners) {
					l.onProgressStart();
				}

				// ReconnectDeviceConnectListener handles the result, including the fall back to
				// scanning after a native connection failure.
				StartApplication.getDevice().connect(new ReconnectDeviceConnectListener());
			} else {
				Log.w(LOG_TAG, "reconnect: device is not connectable because: ");
				if (StartApplication.getDevice().is(BleDeviceState.CONNECTING)
						|| StartApplication.getDevice().is(BleDeviceState.BLE_CONNECTING)
						|| StartApplication.getDevice().is(BleDeviceState.CONNECTING_OVERALL)) {
					Log.w(LOG_TAG, "reconnect: is try to reconnect");
					for (ProgressListener l : progressListeners) {
						l.onProgressStart();
					}
				} else {
					Log.w(LOG_TAG, "reconnect: I don't know");
					for (ProgressListener l : progressListeners) {
						l.onProgressStop(true);
					}
				}
			}
		}
	}

	/**
	 * Foreground fallback: drops the current connection, shows progress and runs a five-second
	 * scan for the stored lock. This instance listens to the manager, so onManagerStateChanged can
	 * stop the progress display when the scan ends without a find.
	 */
	@Override
	public void scanReconnect() {
		Log.d(LOG_TAG, "scanReconnect: ");
		isILIFound = false;

		/* on Oreo and higher a background scan may still be running; stop it here */
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopInBackgroundScan();
		}

		if(StartApplication.getDevice() != null) {
			// Disconnecting first matters because reconnect, which a successful discovery calls,
			// refuses devices that are connecting or INITIALIZED.
			StartApplication.getDevice().disconnect();
		}

		for (ProgressListener l : progressListeners) {
			l.onProgressStart();
		}

		// Registered before the scan starts so that the exit from SCANNING is not missed;
		// onManagerStateChanged removes the registration again.
		leManager.registerListener(this);
		leManager.scan(createScanReconnectScanOption());
	}

	/**
	 * The filter accepts a result whose MAC equals the application device or whose advertised name
	 * equals the stored lock name. It ignores every other result, and all results when
	 * BLUETOOTH_CONNECT is missing on Android 12 and up.
	 */
	private ScanOptions createScanReconnectScanOption() {
		return new ScanOptions().scanFor(Interval.FIVE_SECS).withScanFilter(scanEvent -> {

			if (Utils.isAndroidSOrHigher() && ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.e(LOG_TAG, "scanReconnect->scanEvent: missing permission BLUETOOTH_CONNECT!");
			} else {
				if(scanEvent.macAddress().equals(StartApplication.getDevice().getMacAddress())) {
					Log.d(LOG_TAG, "scanReconnect->scanEvent: acknowledge by MAC address!");
					return ScanFilter.Please.acknowledge();
				}

				if(StartApplication.getLock().getName().equals(scanEvent.nativeInstance().getName())) {
					Log.d(LOG_TAG, "scanReconnect->scanEvent: acknowledge by name=" + StartApplication.getLock().getName());
					return ScanFilter.Please.acknowledge();
				}
			}

			return ScanFilter.Please.ignore();
		}).withDiscoveryListener(new DiscoveryListener() {
			@Override
			public void onEvent(DiscoveryEvent discoveryEvent) {

				if (Utils.isAndroidSOrHigher() && ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					Log.e(LOG_TAG, "scanReconnect->discoveryEvent: missing permission BLUETOOTH_CONNECT!");
				} else if (discoveryEvent.device().equals(StartApplication.getDevice())) {
					// The known device is reconnected directly. A different device that carries
					// the lock's name is treated as the same lock under a new MAC address and
					// migrated. Both paths set isILIFound before stopping the scan, so
					// onManagerStateChanged does not report a failed search.
					isILIFound = true;
					leManager.stopAllScanning();
					reconnect();
				} else if (StartApplication.getLock().getName().equals(discoveryEvent.device().getNative().getName())) {
					Log.d(LOG_TAG, "scanReconnect->discoveryEvent: migrating MAC!");

					fixMacAddress(discoveryEvent);
				}
			}

			// Stores the new MAC through LockUtil and stops scanning. It then clears
			// IS_BACKGROUND_CONNECT_RUNNING and has LEService re-initialise BLE and restart its
			// scan, instead of connecting from here.
			private void fixMacAddress(DiscoveryEvent discoveryEvent) {

				LockUtil.migrateMacAddressOfCurrentLock(discoveryEvent.macAddress(), leManager);

				isILIFound = true;

				/* stop scan */
				leManager.stopAllScanning();

				/* reinitialize BLE and restart the scan in the service */
				SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);
				Intent startServiceIntent = new Intent(StartApplication.getAppContext(), LEService.class);
				startServiceIntent.setAction(LEService.ACTION_INTENT_INIT_LE_AND_RESTART_SCAN);
				StartApplication.getAppContext().startService(startServiceIntent);
			}
		});
	}

	/**
	 * Reacts only to leaving SCANNING. Without a find, progress stops with no notification
	 * (false). In both cases the listener removes itself, so each scanReconnect gets one cycle of
	 * callbacks.
	 */
	@Override
	public void onManagerStateChanged(ManagerStateListener.StateEvent scanEvent) {
		Log.d(LOG_TAG, "onManagerStateChanged: \n" + scanEvent);
		if (scanEvent.didExit(BleManagerState.SCANNING)) {

			if (!isILIFound) {
				for (ProgressListener l : progressListeners) {
					l.onProgressStop(false);
				}
			}

			leManager.unregisterListener(this);
		}
	}

	/**
	 * Starts an Android system scan that delivers its results as broadcasts to ScanReceiver
	 * through a PendingIntent. While IS_BACKGROUND_SCAN_RUNNING is set, a call does nothing;
	 * stopInBackgroundScan or one of the error paths below clears the flag.
	 */
	@Override
	public void scanInBackground() {
		if (!sharedPreferencesManager.load("IS_BACKGROUND_SCAN_RUNNING", false)) {
			// Needs BLE to be active and a scanner to exist. If the scanner is missing while BLE
			// is active, LEService is asked to re-initialise BLE and restart the scan; with BLE
			// inactive nothing starts.
			if (leManager != null && leManager.isBleActive() && leManager.getLeScanner() != null) {
				Log.d(LOG_TAG, "scanInBackground: " + sharedPreferencesManager.load("LAST_SELECTED_DEVICE", "02:00:00:00:00:01"));
				try {
					// The flag is set before the filters are built, so both the permission return
					// and the exception handler have to clear it again.
					sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", true);

					// Android reports a result that matches any one filter in the list, so the
					// lock is found either by MAC or by its advertised name.
					List<android.bluetooth.le.ScanFilter> scanFilters = new ArrayList<>();

					if (sharedPreferencesManager.load("LAST_SELECTED_DEVICE", null) != null) {
						// setDeviceAddress accepts only upper-case, colon-separated addresses and
						// throws IllegalArgumentException otherwise, which is why the stored value
						// is upper-cased.
						scanFilters.add(new android.bluetooth.le.ScanFilter.Builder()
								.setDeviceAddress(
										sharedPreferencesManager.load("LAST_SELECTED_DEVICE", "02:00:00:00:00:01").toUpperCase(Locale.ROOT))
								.build());

						scanFilters.add(new android.bluetooth.le.ScanFilter.Builder().setDeviceName(StartApplication.getLock().getName()).build());
					} else {
						Log.w(LOG_TAG, "scanInBackground: no last MAC address stored!");
						// With no stored MAC, the lock's own address and name are used instead;
						// with no lock, the filter list stays empty.
						if(StartApplication.getLock() != null){
							scanFilters.add(new android.bluetooth.le.ScanFilter.Builder().setDeviceAddress(StartApplication.getLock().getMacAddress()).build());
							scanFilters.add(new android.bluetooth.le.ScanFilter.Builder().setDeviceName(StartApplication.getLock().getName()).build());
						}
					}

					// On Android 12 and up the scan needs BLUETOOTH_SCAN; without it the flag is
					// cleared and no scan starts.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(StartApplication.getAppContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
						Log.e(LOG_TAG, "scanInBackground: Missing permission BLUETOOTH_SCAN");
						sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
						return;
					}

					Log.d(LOG_TAG, "scanInBackground: start scanning...");
					// A null ScanSettings makes the platform use its default scan settings.
					leManager.getLeScanner().startScan(scanFilters, null, getScanIntent(StartApplication.getAppContext()));
				} catch (IllegalArgumentException e) {
					// Thrown by setDeviceAddress for a malformed address. The flag is cleared and
					// LEService is asked to clear its notification.
					Log.e(LOG_TAG, "scanInBackground: not valid BLE address!", e);
					sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
					Intent startServiceIntent = new Intent(StartApplication.getAppContext(), LEService.class);
					startServiceIntent.setAction(LEService.ACTION_INTENT_CLEAR_NOTIFICATION);
					StartApplication.getAppContext().startService(startServiceIntent);
				}
			} else {
				if (leManager != null) {
					if(leManager.isBleActive()) {
						Intent startServiceIntent = new Intent(StartApplication.getAppContext(), LEService.class);
						startServiceIntent.setAction(LEService.ACTION_INTENT_INIT_LE_AND_RESTART_SCAN);
						StartApplication.getAppContext().startService(startServiceIntent);
					}
				} else {
					Log.e(LOG_TAG, "scanInBackground: leManager was null!");
				}

			}
		}
	}

	/**
	 * The same request code, action and target class give an equal PendingIntent on every call,
	 * which lets stopInBackgroundScan stop the scan that scanInBackground started.
	 * FLAG_UPDATE_CURRENT reuses the existing intent.
	 */
	private PendingIntent getScanIntent(Context context) {
		Intent intent = new Intent(context, ScanReceiver.class);
		intent.setAction("de.talrolor.haveltec.ilockit.ACTION_FOUND");
		// Mutable: the system adds the scan results to the intent (Android 12 asks for the flag).
		return PendingIntent.getBroadcast(context, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}


	/**
	 * Acts only while BLE is active: it releases a wake lock, clears the running flag and stops
	 * the PendingIntent scan. With BLE inactive, the flag keeps its value.
	 */
	@Override
	public void stopInBackgroundScan() {
		Log.d(LOG_TAG, "stopInBackgroundScan: ");
		if (leManager.isBleActive()) {
			leManager.getSweetBlueManager().popWakeLock();
			sharedPreferencesManager.save("IS_BACKGROUND_SCAN_RUNNING", false);
			leManager.getSweetBlueManager().stopScan(getScanIntent(StartApplication.getAppContext()));
		}
	}

	/**
	 * Results go to every registered Listener, so those listeners also see the do-not-disturb,
	 * no-bond and alarm time writes made inside this class. A missing device is reported to them
	 * as NULL_DEVICE without trying a write.
	 */
	@Override
	public void write(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
		final BleDevice device = StartApplication.getDevice();
		if (device != null) {
			device.write(leWriter.getWriter(serviceUUID, characteristicUUID, data), writeEvent -> {
				if (writeEvent.wasSuccess()) {
					for (Listener l : getListeners()) {
						l.onSuccess(writeEvent);
					}
				} else {
					for (Listener l : getListeners()) {
						l.onFailed(writeEvent.status());
					}
				}
			});
		} else {
			for (Listener l : getListeners()) {
				l.onFailed(ReadWriteListener.Status.NULL_DEVICE);
			}
		}
	}

	/**
	 * Same write, but the result reaches only the given listener, which must not be null.
	 */
	@Override
	public void write(UUID serviceUUID, UUID characteristicUUID, final byte[] data, final Listener listener) {
		final BleDevice device = StartApplication.getDevice();
		if (device != null) {
			device.write(leWriter.getWriter(serviceUUID, characteristicUUID, data), writeEvent -> {
				if (writeEvent.wasSuccess()) {
					listener.onSuccess(writeEvent);
				} else {
					listener.onFailed(writeEvent.status());
				}
			});
		} else {
			listener.onFailed(ReadWriteListener.Status.NULL_DEVICE);
		}
	}

	/**
	 * Needs a current application device. Results reach every registered Listener.
	 */
	@Override
	public void read(UUID characteristicUUID) {
		StartApplication.getDevice().read(leReader.getReader(characteristicUUID).setReadWriteListener(readEvent -> {
			if (readEvent.wasSuccess()) {
				for (Listener l : getListeners()) {
					l.onSuccess(readEvent);
				}
			} else {
				for (Listener l : getListeners()) {
					l.onFailed(readEvent.status());
				}
			}
		}));
	}

	/**
	 * Single-listener variant of the read above; it also needs a current application device.
	 */
	@Override
	public void read(UUID characteristicUUID, final Listener listener) {
		StartApplication.getDevice().read(leReader.getReader(characteristicUUID).setReadWriteListener(readEvent -> {
			if (readEvent.wasSuccess()) {
				listener.onSuccess(readEvent);
			} else {
				listener.onFailed(readEvent.status());
			}
		}));
	}

	/**
	 * Same as the reads above, but with an explicit service UUID for the reader; the variant below
	 * also logs the characteristic and a successful read.
	 */
	@Override
	public void read(UUID serviceUUID, final UUID characteristicUUID) {
		StartApplication.getDevice().read(leReader.getReader(serviceUUID, characteristicUUID).setReadWriteListener(readEvent -> {
			if (readEvent.wasSuccess()) {
				for (Listener l : getListeners()) {
					l.onSuccess(readEvent);
				}
			} else {
				for (Listener l : getListeners()) {
					l.onFailed(readEvent.status());
				}
			}
		}));
	}

	@Override
	public void read(UUID serviceUUID, final UUID characteristicUUID, final Listener listener) {
		Log.d(LOG_TAG, "read on " + characteristicUUID);
		StartApplication.getDevice().read(leReader.getReader(serviceUUID, characteristicUUID).setReadWriteListener(readEvent -> {
			if (readEvent.wasSuccess()) {
				Log.d(LOG_TAG, "read was success");
				listener.onSuccess(readEvent);
			} else {
				listener.onFailed(readEvent.status());
			}
		}));
	}

	/**
	 * Reads thirteen characteristics in one readMany call, with one listener handling every
	 * result. BATTERY_LEVEL is listed last, and its successful result is what calls
	 * transactionInitListener.onSuccess, so the caller's success step runs after the battery value
	 * is stored.
	 */
	@Override
	public void readAllCharacteristics(TransactionInitListener transactionInitListener) {

		UUID[] characteristicUUIDs = {FIRMWARE_VERSION,
								ALARM_CONFIG,
								ALARM,
								AUTO_OPEN_CLOSE,
								DISTANCE_OPEN,
								DISTANCE_CLOSE,
								TON,
								PERSONAL_CODE,
								SHARE_CODE,
								ALARM_TIME,
								KEY_FOB_AUTO_MODE,
								KEY_FOB_RECONNECT_INTERVAL,
								BATTERY_LEVEL};

		StartApplication.getDevice().readMany(leReader.getReaderForManys(characteristicUUIDs, new ReadAllCharacteristicsReadWriteListener(transactionInitListener)));
	}

	/**
	 * Parses each read result into the application lock, settings or key fob. Failed reads of the
	 * key fob, alarm time and personal code are only logged. Any other failure calls onFailed,
	 * once for each failing characteristic, and a successful battery read can still call onSuccess
	 * after that.
	 */
	private class ReadAllCharacteristicsReadWriteListener implements ReadWriteListener {

		private TransactionInitListener transactionInitListener;

		public ReadAllCharacteristicsReadWriteListener(TransactionInitListener transactionInitListener) {
			this.transactionInitListener = transactionInitListener;
		}

		@Override
		public void onEvent(ReadWriteEvent readWriteEvent) {
			if (readWriteEvent.wasSuccess()) {

				// Byte 1 is the hardware version, and byte 2 decides the type: zero means not
				// Plus, with the firmware taken from byte 0; otherwise the lock is Plus, with the
				// firmware taken from byte 2. Example: {5, 2, 0} gives hardware 2, not Plus,
				// firmware 5, while {5, 2, 7} gives Plus, firmware 7.
				if (readWriteEvent.charUuid() == FIRMWARE_VERSION) {
					final byte[] data = readWriteEvent.data();
					StartApplication.getLock().setHardwareVersion(data[1]);

					if (data[2] == 0) {
						StartApplication.getLock().setILockITPlus(false);
					} else {
						StartApplication.getLock().setILockITPlus(true);
					}

					if(StartApplication.getLock().isILockITPlus()) {
						StartApplication.getLock().setFirmwareVersion(data[2]);
					} else {
						StartApplication.getLock().setFirmwareVersion(data[0]);
					}

				} else if (readWriteEvent.charUuid() == ALARM) {
					parseSettingsAlarmSettings(readWriteEvent);
				} else if (readWriteEvent.charUuid() == ALARM_CONFIG) {
					parseSettingAlarmConfig(readWriteEvent);
				} else if (readWriteEvent.charUuid() == AUTO_OPEN_CLOSE) {
					parseSettingsAutoModeOpenClose(readWriteEvent);
				} else if (readWriteEvent.charUuid() == DISTANCE_OPEN) {
					parseSettingsAutoModeDistanceOpen(readWriteEvent);
				} else if (readWriteEvent.charUuid() == DISTANCE_CLOSE) {
					parseSettingsAutoModeDistanceClose(readWriteEvent);
				} else if (readWriteEvent.charUuid() == TON) {
					parseSettingsSoundSettings(readWriteEvent);
				} else if (readWriteEvent.charUuid() == SHARE_CODE) {
					// 99 is 0x63, the same unset marker checked during set-up; an unset share code
					// leaves the stored value unchanged.
					if (readWriteEvent.data()[0] != 99) {
						StartApplication.getLock().setShareCode(Utils.formatByteCode(readWriteEvent.data()));
					}
				} else if (readWriteEvent.charUuid() == PERSONAL_CODE) {
					if (readWriteEvent.data()[0] != 99) {
						StartApplication.getLock().setPersCode(Utils.formatByteCode(readWriteEvent.data()));
					}
				} else if (readWriteEvent.charUuid() == ALARM_TIME) {

					// Alarm times are parsed only for Plus locks, and that flag is set by the
					// FIRMWARE_VERSION result, which comes first in the read list.
					if(StartApplication.getLock().isILockITPlus()) {
						parseAlarmTimeForILockItPlus(readWriteEvent);
					}
				} else if (readWriteEvent.charUuid() == KEY_FOB_AUTO_MODE) {
					parseSettingsKeyFobAutoMode(readWriteEvent);
				} else if (readWriteEvent.charUuid() == KEY_FOB_RECONNECT_INTERVAL) {
					// The key fob is tied to the lock id before its reconnect interval is stored.
					StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobReconnectInterval(readWriteEvent.data_int(true));
				} else if (readWriteEvent.charUuid() == BATTERY_LEVEL) {
					Log.d(LOG_TAG, "start: battery level");
					// Levels 0 to 39 show a low battery notification, so 39 warns and 40 does not;
					// onSuccess follows in both cases.
					StartApplication.getLock().setBatteryLevel(readWriteEvent.data_int(true));
					if(readWriteEvent.data_int(true) >= 0 && readWriteEvent.data_int(true) <= 39) {
						Notifications.showBatteryLow(StartApplication.getAppContext(), false);
					}
					transactionInitListener.onSuccess();
				}
			} else {
				/* safe catch for Key Fob set up, if no Key Fob available */
				if (readWriteEvent.charUuid() == KEY_FOB_AUTO_MODE || readWriteEvent.charUuid() == KEY_FOB_RECONNECT_INTERVAL) {
					Log.w(LOG_TAG, "readAllCharacteristics \n" + "UUID " + readWriteEvent.charUuid() + "\n Status message: " + readWriteEvent.status() + "\n Firmwareversion: " + StartApplication.getLock().getFirmwareVersion());
				} else {
					if (readWriteEvent.charUuid() == ALARM_TIME) {
						Log.w(LOG_TAG, "readAllCharacteristics \n" + "UUID " + readWriteEvent.charUuid() + "\n Status message: " + readWriteEvent.status() + "\n Firmwareversion: " + StartApplication.getLock().getFirmwareVersion() + "\n I LOCK IT plus: " + StartApplication.getLock().isILockITPlus());
					} else if (readWriteEvent.charUuid() == PERSONAL_CODE) {
						Log.w(LOG_TAG, "readAllCharacteristics \n" + "UUID " + readWriteEvent.charUuid() + "\n Status message: " + readWriteEvent.status() + "\n Firmwareversion: " + StartApplication.getLock().getFirmwareVersion() + "\n I LOCK IT plus: " + StartApplication.getLock().isILockITPlus());
					} else {
						// Any other failed characteristic reports failure to the caller, and later
						// results are still parsed.
						Log.e(LOG_TAG, "readAllCharacteristics \n" + "UUID " + readWriteEvent.charUuid() + "\n Status message: " + readWriteEvent.status());
						transactionInitListener.onFailed(readWriteEvent.status());
					}
				}
			}
		}

		/**
		 * Reads five two-byte slots from bytes 0 to 9, so the data needs at least ten bytes. Each
		 * non-zero pair becomes an alarm time, stored in the database when logging is on. If any
		 * slot was set, a single 0x00 is written back to ALARM_TIME through the broadcast write,
		 * and one pre-alarm notification lists all the times.
		 */
		private void parseAlarmTimeForILockItPlus(ReadWriteEvent readWriteEvent) {
			// Indexed by the slot's start byte (0, 2, 4, 6, 8), so odd entries and empty slots
			// stay null. Formatting a null throws NullPointerException, which the loop below
			// catches and skips.
			ZonedDateTime[] alarmTimes = new ZonedDateTime[readWriteEvent.data().length];
			boolean alarmWasTriggered = false;
			/* five two-byte slots; a slot that is not zero holds an alarm time */
			for (int i = 0; i < 10; i += 2) {
				if (readWriteEvent.data()[i] != (byte) 0x00 || readWriteEvent.data()[(i + 1)] != (byte) 0x00) {
					alarmTimes[i] = Utils.convertBitsToAlarmTime(readWriteEvent.data()[i], readWriteEvent.data()[(i + 1)]);
					if (StartApplication.getLock().isLogginOn()) {
						DbAddAlarm dbAddAlarm = new DbAddAlarm();
						ZonedDateTime zonedDateTime = Utils.convertBitsToAlarmTime(readWriteEvent.data()[i], readWriteEvent.data()[(i + 1)]);
						dbAddAlarm.execute(new Lock.Alarm(StartApplication.getLock().getId(), zonedDateTime));
					}
					alarmWasTriggered = true;
				}
			}
			if (alarmWasTriggered) {
				LEDeviceImpl.this.write(SERVICE, ALARM_TIME, new byte[]{(byte) 0x00});

				StringBuilder stringBuilder = new StringBuilder();

				for (int i = 0; i < alarmTimes.length; i++) {
					try {
						// Example: with slots 0 and 4 set, the text gets two lines, one per time,
						// each in the form dd.MM.yyyy - HH:mm.
						Log.d(LOG_TAG, "ALARM TIMES: " + DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(alarmTimes[i]));
						stringBuilder.append(DateTimeFormatter.ofPattern("dd.MM.yyyy - HH:mm").format(alarmTimes[i])).append("\n");
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}

				Notifications.showPreAlarmNotification(stringBuilder.toString(), StartApplication.getAppContext());
			}
		}


		/**
		 * Bit 0 marks a key fob that is set up, bit 1 auto mode, bit 2 auto open and bit 3 auto
		 * close. The cases follow this: 0x07 is 0b0111 (open), 0x0B is 0b1011 (close) and 0x0F
		 * both. Values not listed, such as 0x05, change nothing.
		 */
		private void parseSettingsKeyFobAutoMode(ReadWriteEvent readWriteEvent) {

			byte keyFobAutoModeOpenClose = readWriteEvent.data_byte();

			switch (keyFobAutoModeOpenClose) {
				/* key fob is not set up */
				case ((byte) 0x00):
					StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
					StartApplication.getKeyFob().setKeyFobSetUp(false);
					break;

				/* key fob is set up, but automode is not activated */
				case ((byte) 0x01):
					StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
					StartApplication.getKeyFob().setKeyFobSetUp(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(false);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
					break;

				/* key fob is set up and automode is activated */
				/* no auto function activated */
				case ((byte) 0x03):
					StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
					StartApplication.getKeyFob().setKeyFobSetUp(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
					break;

				/** auto open is activated */
				case ((byte) 0x07):
					StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
					StartApplication.getKeyFob().setKeyFobSetUp(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(false);
					break;

				/** auto close is activated */
				case ((byte) 0x0B):
					StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
					StartApplication.getKeyFob().setKeyFobSetUp(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(false);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(true);
					break;

				/* auto open and auto close activated */
				case ((byte) 0x0F):
					StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
					StartApplication.getKeyFob().setKeyFobSetUp(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutomode(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoOpen(true);
					StartApplication.getKeyFob().getKeyFobSettings().setKeyFobAutoClose(true);
					break;
			}
		}

		/**
		 * The byte is kept as soundmode, and deactivateDoNotDisturbMode writes that same number
		 * back to TON. Every case except 3 clears the do-not-disturb flag.
		 * activateDoNotDisturbMode writes 3, so while do-not-disturb is on, a read of 3 keeps the
		 * saved sound settings for the later restore. Values above 7 are ignored.
		 */
		private void parseSettingsSoundSettings(ReadWriteEvent readWriteEvent) {
			switch (readWriteEvent.data_byte()) {
				case 0:
					/* Warning + Locking */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					StartApplication.getSettings().getSoundSettings().setSoundmode(0);
					StartApplication.getSettings().getSoundSettings().setWarningSound(true);
					StartApplication.getSettings().getSoundSettings().setLockingSound(true);
					StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
					break;
				case 1:
					/* Warning only */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					StartApplication.getSettings().getSoundSettings().setSoundmode(1);
					StartApplication.getSettings().getSoundSettings().setWarningSound(true);
					StartApplication.getSettings().getSoundSettings().setLockingSound(false);
					StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
					break;
				case 2:
					/* Locking only */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					StartApplication.getSettings().getSoundSettings().setSoundmode(2);
					StartApplication.getSettings().getSoundSettings().setWarningSound(false);
					StartApplication.getSettings().getSoundSettings().setLockingSound(true);
					StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
					break;
				case 3:
					if (!StartApplication.getLock().isDoNotDisturbModeActivated()) {
						/* All muted */
						StartApplication.getSettings().getSoundSettings().setSoundmode(3);
						StartApplication.getSettings().getSoundSettings().setWarningSound(false);
						StartApplication.getSettings().getSoundSettings().setLockingSound(false);
						StartApplication.getSettings().getSoundSettings().setUnlockingSound(false);
					}
					break;
				case 4:
					/* Unlocking only */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					StartApplication.getSettings().getSoundSettings().setSoundmode(4);
					StartApplication.getSettings().getSoundSettings().setWarningSound(false);
					StartApplication.getSettings().getSoundSettings().setLockingSound(false);
					StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
					break;
				case 5:
					/* Locking + Unlocking */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					StartApplication.getSettings().getSoundSettings().setSoundmode(5);
					StartApplication.getSettings().getSoundSettings().setWarningSound(false);
					StartApplication.getSettings().getSoundSettings().setLockingSound(true);
					StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
					break;
				case 6:
					/* All on */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					StartApplication.getSettings().getSoundSettings().setSoundmode(6);
					StartApplication.getSettings().getSoundSettings().setWarningSound(true);
					StartApplication.getSettings().getSoundSettings().setLockingSound(true);
					StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
					break;
				case 7:
					/* Warning + Unlocking */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					StartApplication.getSettings().getSoundSettings().setSoundmode(7);
					StartApplication.getSettings().getSoundSettings().setWarningSound(true);
					StartApplication.getSettings().getSoundSettings().setLockingSound(false);
					StartApplication.getSettings().getSoundSettings().setUnlockingSound(true);
					break;
			}
		}

		/**
		 * Device values 1 to 4 are stored unchanged and 5 is stored as 0; anything else is logged
		 * and dropped.
		 */
		private void parseSettingsAutoModeDistanceClose(ReadWriteEvent readWriteEvent) {
			switch (readWriteEvent.data_byte()) {
				case 1:
					StartApplication.getSettings().getAutomaticSettings().setDistanceClose(1);
					break;
				case 2:
					StartApplication.getSettings().getAutomaticSettings().setDistanceClose(2);
					break;
				case 3:
					StartApplication.getSettings().getAutomaticSettings().setDistanceClose(3);
					break;
				case 4:
					StartApplication.getSettings().getAutomaticSettings().setDistanceClose(4);
					break;
				case 5:
					StartApplication.getSettings().getAutomaticSettings().setDistanceClose(0);
					break;
				default:
					Log.e(LOG_TAG, "read distance close: Bad value read, saving nothing locally.");
					break;
			}
		}

		/**
		 * The device and app scales are shifted: device values 1 to 4 become 2 to 5, device 5
		 * becomes 1 and device 6 becomes 0. Example: reading 3 stores 4.
		 */
		private void parseSettingsAutoModeDistanceOpen(ReadWriteEvent readWriteEvent) {
			switch (readWriteEvent.data_byte()) {
				case 6:
					StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(0);
					break;
				case 1:
					StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(2);
					break;
				case 2:
					StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(3);
					break;
				case 3:
					StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(4);
					break;
				case 4:
					StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(5);
					break;
				case 5:
					StartApplication.getSettings().getAutomaticSettings().setDistanceOpen(1);
					break;
				default:
					Log.e(LOG_TAG, "read distance open: Bad value read, saving nothing locally.");
					break;
			}
		}

		/**
		 * The stored value is the same 0 to 3 that deactivateDoNotDisturbMode writes back to
		 * AUTO_OPEN_CLOSE. activateDoNotDisturbMode writes 0, so a read of 0 is ignored while
		 * do-not-disturb is on. Any value from 1 to 3 clears the do-not-disturb flag.
		 */
		private void parseSettingsAutoModeOpenClose(ReadWriteEvent readWriteEvent) {
			AutomaticSettings automaticSettings = StartApplication.getSettings().getAutomaticSettings();

			switch (readWriteEvent.data_byte()) {
				case 0:
					if (!StartApplication.getLock().isDoNotDisturbModeActivated()) {
						/* Off */
						automaticSettings.setAutomaticReconnect(0);
						automaticSettings.setAutoOpen(false);
						automaticSettings.setAutoClose(false);
					}
					break;
				case 1:
					/* Auto-Close */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					automaticSettings.setAutomaticReconnect(1);
					automaticSettings.setAutoOpen(false);
					automaticSettings.setAutoClose(true);
					break;
				case 2:
					/* Auto-Open */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					automaticSettings.setAutomaticReconnect(2);
					automaticSettings.setAutoOpen(true);
					automaticSettings.setAutoClose(false);
					break;
				case 3:
					/* Auto-Open+Close */
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					automaticSettings.setAutomaticReconnect(3);
					automaticSettings.setAutoOpen(true);
					automaticSettings.setAutoClose(true);
					break;
				default:
					Log.e(LOG_TAG, "read auto open close: Bad value read, saving nothing locally.");
					break;
			}
		}

		/**
		 * Bits 1 to 4 (0x02, 0x04, 0x08, 0x10) give sensitivity 1 to 4, bit 0 is the silent alarm
		 * and bit 5 (0x20) the pre-alarm. Example: 0x28 is 0x20 + 0x08, which gives sensitivity 3
		 * with pre-alarm. Only the listed combinations are accepted, so silent alarm together with
		 * pre-alarm, such as 0x23, falls to the default and saves nothing.
		 */
		private void parseSettingAlarmConfig(ReadWriteEvent readWriteEvent) {

			AlarmSettings alarmSettings = StartApplication.getSettings().getAlarmSettings();

			switch (readWriteEvent.data_byte()) {
				case 0x02:
					/** Very low sensitive (1)
					 *  Pre-alarm OFF
					 *	Silent alarm OFF */
					alarmSettings.setAlarmSensibility(1);
					alarmSettings.setSilentAlarm(false);
					alarmSettings.setPreAlarm(false);
					break;

				case 0x03:
					/** Very low sensitive (1)
					 *  Pre-alarm OFF
					 *	Silent alarm ON */
					alarmSettings.setAlarmSensibility(1);
					alarmSettings.setSilentAlarm(true);
					alarmSettings.setPreAlarm(false);
					break;

				case 0x04:
					/** Low sensitive (2)
					 *  Pre-alarm OFF
					 *	Silent alarm OFF */
					alarmSettings.setAlarmSensibility(2);
					alarmSettings.setSilentAlarm(false);
					alarmSettings.setPreAlarm(false);
					break;
				case 0x05:
					/** Low sensitive (2)
					 *  Pre-alarm OFF
					 *	Silent alarm ON */
					alarmSettings.setAlarmSensibility(2);
					alarmSettings.setSilentAlarm(true);
					alarmSettings.setPreAlarm(false);
					break;
				case 0x08:
					/** Medium sensitive (3)
					 *  Pre-alarm OFF
					 *	Silent alarm OFF */
					alarmSettings.setAlarmSensibility(3);
					alarmSettings.setSilentAlarm(false);
					alarmSettings.setPreAlarm(false);
					break;
				case 0x09:
					/** Medium sensitive (3)
					 *  Pre-alarm OFF
					 *	Silent alarm ON */
					alarmSettings.setAlarmSensibility(3);
					alarmSettings.setSilentAlarm(true);
					alarmSettings.setPreAlarm(false);
					break;
				case 0x10:
					/** High sensitive (4)
					 *  Pre-alarm OFF
					 *	Silent alarm OFF */
					alarmSettings.setAlarmSensibility(4);
					alarmSettings.setSilentAlarm(false);
					alarmSettings.setPreAlarm(false);
					break;
				case 0x11:
					/** High sensitive (4)
					 *  Pre-alarm OFF
					 *	Silent alarm ON */
					alarmSettings.setAlarmSensibility(4);
					alarmSettings.setSilentAlarm(true);
					alarmSettings.setPreAlarm(false);
					break;
				case 0x22:
					/** Very low sensitive (1)
					 *  Pre-alarm ON
					 *	Silent alarm OFF */
					alarmSettings.setAlarmSensibility(1);
					alarmSettings.setSilentAlarm(false);
					alarmSettings.setPreAlarm(true);
					break;
				case 0x24:
					/** Low sensitive (2)
					 *  Pre-alarm ON
					 *	Silent alarm OFF */
					alarmSettings.setAlarmSensibility(2);
					alarmSettings.setSilentAlarm(false);
					alarmSettings.setPreAlarm(true);
					break;
				case 0x28:
					/** Medium sensitive (3)
					 *  Pre-alarm ON
					 *	Silent alarm OFF */
					alarmSettings.setAlarmSensibility(3);
					alarmSettings.setSilentAlarm(false);
					alarmSettings.setPreAlarm(true);
					break;
				case 0x30:
					/** High sensitive (4)
					 *  Pre-alarm ON
					 *	Silent alarm OFF */
					alarmSettings.setAlarmSensibility(4);
					alarmSettings.setSilentAlarm(false);
					alarmSettings.setPreAlarm(true);
					break;
				default:
					Log.e(LOG_TAG, "read alarm config: Bad value read, saving nothing locally.");
					break;
			}
		}

		/**
		 * The do-not-disturb rule applies here too: while it is on, a read of 0 keeps the stored
		 * alarm flag, and a read of 1 turns the alarm on and clears the do-not-disturb flag.
		 */
		private void parseSettingsAlarmSettings(ReadWriteEvent readWriteEvent) {
			switch (readWriteEvent.data_byte()) {
				case 0:
					if (!StartApplication.getLock().isDoNotDisturbModeActivated()) {
						StartApplication.getSettings().getAlarmSettings().setAlarm(false);
					}

					break;
				case 1:
					StartApplication.getSettings().getAlarmSettings().setAlarm(true);
					StartApplication.getLock().setDoNotDisturbModeActivated(false);
					break;

				default:
					Log.e(LOG_TAG, "read alarm: Bad value read, saving nothing locally.");
					break;
			}
		}
	}

	/**
	 * Turns notifications for one characteristic on or off; when turning them off, the listener
	 * argument is not used.
	 */
	@Override
	public void subscribe(UUID serviceUUID, UUID characteristicUUID, boolean on, NotificationListener notificationListener) {

		if (on) {
			StartApplication.getDevice().enableNotify(leNotify.getNotifier(serviceUUID, characteristicUUID).setNotificationListener(notificationListener));
		} else {
			StartApplication.getDevice().disableNotify(leNotify.getNotifier(serviceUUID, characteristicUUID));
		}
	}

	/**
	 * Turns a group of characteristics of one service on or off with a shared listener, as the
	 * no-bond manager needs.
	 */
	@Override
	public void subscribeForNoBondServices(UUID serviceUUID, UUID[] charUUIDs, boolean on, NotificationListener notificationListener) {
		if (on) {
			StartApplication.getDevice().enableNotifies(leNotify.getNotifierForManys(serviceUUID, charUUIDs, notificationListener));
		} else {
			StartApplication.getDevice().disableNotifies(leNotify.getNotifierForManys(serviceUUID, charUUIDs, notificationListener));
		}
	}


	/**
	 * Subscribes LOCKSTATE, ALARM and OTHERS on SERVICE with one listener that dispatches by
	 * characteristic. Only successful native notifications are handled; all others are dropped.
	 */
	@Override
	public void subscribeAllCharacteristics(boolean on) {
		UUID[] charUUIDs = {LOCKSTATE, ALARM, OTHERS};

		if (on) {
			StartApplication.getDevice().enableNotifies(leNotify.getNotifierForManys(SERVICE, charUUIDs, new NotificationListener() {
				@Override
				public void onEvent(NotificationEvent notificationEvent) {

					if (notificationEvent.wasSuccess() && notificationEvent.type().isNativeNotification()) {

						if (notificationEvent.charUuid() == LOCKSTATE) {
							handleEventLockstate(notificationEvent);
						} else if (notificationEvent.charUuid() == ALARM) {
							handleEventAlarm(notificationEvent);
						} else if(notificationEvent.charUuid() == OTHERS) {
							handleEventOthers(notificationEvent);
						}

					}
				}

				// On 0x11 the app answers by writing 0x05 to OTHERS and disconnects once that
				// write succeeds. A failed write is ignored and the link stays up.
				private void handleEventOthers(NotificationEvent notificationEvent) {
					if(notificationEvent.data_byte() == (byte) 0x11) {
						LEDeviceImpl.this.write(SERVICE, OTHERS, new byte[]{(byte) 0x05}, new Listener() {
							@Override
							public void onSuccess(ReadWriteListener.ReadWriteEvent event) {
								StartApplication.getDevice().disconnect();
							}

							@Override
							public void onFailed(ReadWriteListener.Status status) {
							}
						});
					}
				}

				// Only 0x02 counts as an alarm. It is stored with the current UTC time when
				// logging is on, and then AlarmActivity and a watch alarm notification are shown.
				private void handleEventAlarm(NotificationEvent notificationEvent) {
					if (notificationEvent.data_byte() == (byte) 0x02) {

						if (StartApplication.getLock().isLogginOn()) {
							DbAddAlarm dbAddAlarm = new DbAddAlarm();
							ZonedDateTime zonedDateTime = ZonedDateTime.now(ZoneOffset.UTC);
							dbAddAlarm.execute(new Lock.Alarm(StartApplication.getLock().getId(), zonedDateTime));
						}

						Intent alarmIntent = new Intent(StartApplication.getAppContext(), AlarmActivity.class);
						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
						// the application context rather than from an activity.
						alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						StartApplication.getAppContext().startActivity(alarmIntent);
						Notifications.showWatchAlarmNotification(StartApplication.getAppContext());
					}
				}

				// Listeners hear every notification of states 0, 1, 3, 4 and 5. The database and
				// location work for 0 and 1 runs only when the stored state actually changes. A
				// new DbAddLockstate is created for each event and run at most once.
				private void handleEventLockstate(NotificationEvent notificationEvent) {
					DbAddLockstate dbAddLockstate = new DbAddLockstate();

					switch (notificationEvent.data_byte()) {

						case (byte) 0x00: //unlocked
							// A repeated 0 still reaches the listeners but adds no database row.
							if (StartApplication.getLock().getLockState() != 0) {
								StartApplication.getLock().setLockState(0);
								if (StartApplication.getLock().isLogginOn()) {
									dbAddLockstate.execute(new Lock.Lockstate(StartApplication.getLock().getId(), 0, ZonedDateTime.now(ZoneOffset.UTC)));
								}
							}
							for (LESubscribeListener i : leSubscribeListeners) {
								i.onLockStateChanged(UNLOCKED);
							}

							break;

						case (byte) 0x01: //locked

							if (StartApplication.getLock().getLockState() != 1) {
								StartApplication.getLock().setLockState(1);
								// A change to locked starts LocationService with the new lockstate
								// instead of storing a database row here.
								startLocationService(new Lockstate(StartApplication.getLock().getId(), 1, ZonedDateTime.now(ZoneOffset.UTC)));
							}

							for (LESubscribeListener i : leSubscribeListeners) {
								i.onLockStateChanged(LOCKED);
							}
							break;

						case (byte) 0x03: //Lock move while closing lock
							if (StartApplication.getLock().isLogginOn()) {
								// The error rows store state 0 here and for 0x05, and state 1 for
								// 0x04, each with its own character code.
								dbAddLockstate.execute(new Lock.Lockstate(StartApplication.getLock().getId(), 0, ZonedDateTime.now(ZoneOffset.UTC), (int) 'Q'));
							}

							for (LESubscribeListener i : leSubscribeListeners) {
								i.onLockStateChanged(ERROR_LOCK_MOVE_WHILE_CLOSING);
							}
							Notifications.showErrorControllNotification(StartApplication.getAppContext().getString(R.string.error_title_lock),
									StartApplication.getAppContext().getString(R.string.error_lock_move),
									StartApplication.getAppContext().getString(R.string.move_lock_error_link),
									StartApplication.getAppContext());
							break;

						case (byte) 0x04: //Lock blocked while opening lock
							if (StartApplication.getLock().isLogginOn()) {
								dbAddLockstate.execute(new Lock.Lockstate(StartApplication.getLock().getId(), 1, ZonedDateTime.now(ZoneOffset.UTC), (int) 'S'));
							}

							for (LESubscribeListener i : leSubscribeListeners) {
								i.onLockStateChanged(ERROR_BLOCK_LOCK_WHILE_OPENING);
							}
							Notifications.showErrorControllNotification(StartApplication.getAppContext().getString(R.string.error_title_lock),
									StartApplication.getAppContext().getString(R.string.error_lock_open),
									StartApplication.getAppContext().getString(R.string.open_lock_error_link),
									StartApplication.getAppContext());

							break;

						case (byte) 0x05: //Lock blocked while closing lock

							if (StartApplication.getLock().isLogginOn()) {
								dbAddLockstate.execute(new Lock.Lockstate(StartApplication.getLock().getId(), 0, ZonedDateTime.now(ZoneOffset.UTC), (int) 'R'));
							}

							for (LESubscribeListener i : leSubscribeListeners) {
								i.onLockStateChanged(ERROR_BLOCK_LOCK_WHILE_CLOSING);
							}
							Notifications.showErrorControllNotification(StartApplication.getAppContext().getString(R.string.error_title_lock),
									StartApplication.getAppContext().getResources().getString(R.string.error_lock_close),
									StartApplication.getAppContext().getString(R.string.close_lock_error_link),
									StartApplication.getAppContext());

							break;

						// 0x06 starts MovementCheckService and notifies no listener; any byte not
						// handled above is ignored.
						case (byte) 0x06:

							/* start the movement check service */

							Intent intent = new Intent(StartApplication.getAppContext(), MovementCheckService.class);
							StartApplication.getAppContext().startService(intent);

							break;
					}

				}
			}));
		} else {
			// Turning off uses the same service and characteristic set, with no listener.
			StartApplication.getDevice().disableNotifies(leNotify.getNotifierForManys(SERVICE, charUUIDs, null));
		}

	}

	/**
	 * Starts the {@link LocationService} with the given {@link Lockstate}
	 */
	public void startLocationService(Lockstate currentLockstate) {

		// The lockstate travels as three extras, with the time turned into a timestamp by
		// Converters. From Oreo on the service is started with startForegroundService, so it has
		// to call startForeground within the platform's time limit.
		Intent serviceIntent = new Intent(StartApplication.getAppContext(), LocationService.class);

		serviceIntent.putExtra("LOCKSTATE_ID", currentLockstate.getId());
		serviceIntent.putExtra("LOCKSTATE_STATE", currentLockstate.getState());
		serviceIntent.putExtra("LOCKSTATE_TIME", Converters.zoneDateTimeToTimestamp(currentLockstate.getZdt()));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			StartApplication.getAppContext().startForegroundService(serviceIntent);
		} else {
			StartApplication.getAppContext().startService(serviceIntent);
		}
	}

	/**
	 * Ends the walk over candidates by resetting nextDevice to 0. It then chooses bonded or
	 * no-bond set-up from the lock's no-bond flag, which getDeviceTypeFromConnect clears for
	 * bonded types.
	 */
	@Override
	public void initDevice(BleDevice device) {
		Log.d(LOG_TAG, "initDevice: " + deviceTypes.toString());
		nextDevice = 0;

		if(StartApplication.getLock().isNoBond()) {
			initDeviceNobond();
		} else {
			initDeviceBond(device);
		}
	}

	/**
	 * After a full read, builds a new Lock from the values read and the detected type, stores it,
	 * and makes the stored row the application lock. The completion step then prepares the lock
	 * for normal use. setUpCreateColorCodeListener must be registered before this runs.
	 */
	private void initDeviceBond(BleDevice device) {
		readAllCharacteristics(new TransactionInitListener() {
			@Override
			public void onSuccess() {

				String nameLock;

				// An empty native name is replaced by the fixed display name, which also becomes
				// the nickname.
				if(device.getName_native().equals("")) {
					nameLock = "I LOCK IT";
				} else {
					nameLock = device.getName_native();
				}

				// The three types differ in the personal code argument and in one boolean flag.
				// For any other type, lock keeps its earlier value.
				switch (deviceTypes) {
					case CLASSIC:
						lock = new Lock(device.getMacAddress(), "LOCK_ID",
								nameLock,
								"NO_HW_2", "NULL", StartApplication.getLock().getBatteryLevel(),
								0, 0.0, 0.0, StartApplication.getLock().getFirmwareVersion(),
								StartApplication.getLock().getHardwareVersion(), false, false, false, false, true, false, false,
								"NULL", "NULL", "NULL", "NULL");
						break;
					case PLUS:
						lock = new Lock(device.getMacAddress(), "LOCK_ID",
								nameLock,
								StartApplication.getLock().getPersCode(), "NULL", StartApplication.getLock().getBatteryLevel(),
								0, 0.0, 0.0, StartApplication.getLock().getFirmwareVersion(),
								StartApplication.getLock().getHardwareVersion(), false, false, false, true, true, false, false,
								"NULL", "NULL", "NULL", "NULL");
						break;
					case CLASSIC_V2:
						lock = new Lock(device.getMacAddress(), "LOCK_ID",
								nameLock,
								StartApplication.getLock().getPersCode(), "NULL", StartApplication.getLock().getBatteryLevel(),
								0, 0.0, 0.0, StartApplication.getLock().getFirmwareVersion(),
								StartApplication.getLock().getHardwareVersion(), false, false, false, false, true, false, false,
								"NULL", "NULL", "NULL", "NULL");
						break;
				}

				lock.setNickName(nameLock);

				dbAddLock = new DbAddLock(new DbAddLock.DatabaseListener() {
					@Override
					public void onCompleted(Lock lockFromDatabase) {
						// The lock returned by the database carries its assigned id, so the
						// settings take their id from it and not from the lock built above.
						StartApplication.setLock(lockFromDatabase);


						StartApplication.getSettings().setId(lockFromDatabase.getId());
						new DbAddOrUpdateSettings().execute(StartApplication.getSettings());

						if(StartApplication.getKeyFob().isKeyFobSetUp()) {
							new DbAddOrUpdateKeyFob().execute(StartApplication.getKeyFob());
						}

						StartApplication.setIsLoadDataModelTried(true);
						StartApplication.setIsLoadDataModelWasSuccess(true);

						setUpCreateColorCodeListener.onColorCodeWriteSuccess();

						// The manager receives the stored lock, settings and key fob before
						// notifications are enabled and LEService is started.
						leManager.setDevice(lockFromDatabase, StartApplication.getSettings(), StartApplication.getKeyFob());

						subscribeAllCharacteristics(true);
						Intent startServiceIntent = new Intent(StartApplication.getAppContext(), LEService.class);
						StartApplication.getAppContext().startService(startServiceIntent);

						// Attaches the shared device state listener now that set-up is finished.
						StartApplication.getDevice().setListener_State(leDeviceState.deviceStateListener);

						sharedPreferencesManager.save("FIST_START", false);
					}

					@Override
					public void onCancelled() {
						Log.e(LOG_TAG, "onCancelled: add lock");
						if(setUpErrorCallback != null) {
							setUpErrorCallback.sqlAddError();
						}
					}
				});
				dbAddLock.execute(lock);
			}

			@Override
			public void onFailed(ReadWriteListener.Status status) {
				Log.e(LOG_TAG, "onFailed: read all characteristics after set up");
				// Only FAILED_TO_SEND_OUT reaches the set-up error callback, which must be
				// registered for that case; other failures only log.
				if (status == ReadWriteListener.Status.FAILED_TO_SEND_OUT) {
					setUpErrorCallback.generalError();
				}
			}
		});
	}

	/**
	 * Both requests go to USER_INPUT_OUTPUT of AUTH_SERVICE and start with the Base64-decoded auth
	 * id followed by one fixed byte; results go to the broadcast listeners. GPS locks first send a
	 * unique id request. Every no-bond lock then requests its configuration, which also passes the
	 * manager's IV and long-term key.
	 */
	private void initDeviceNobond() {
		if(StartApplication.getLock().isGPS()) {
			write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
					noBondManager.request(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{(byte) 0x12}),
							Commands.REQUEST_GPS_UNIQUE_ID));
		}

		write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT,
				noBondManager.request(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{(byte) 0x12}),
						Commands.REQUEST_LOCK_CONFIG, noBondManager.getIv(), noBondManager.getLongTermKey()));
	}

	/**
	 * Classifies a lock by its discovered GATT content. A PERSONAL_CODE characteristic makes it
	 * CLASSIC_V2, PERSONAL_CODE together with ALARM_TIME makes it PLUS, and neither makes it
	 * CLASSIC. An AUTH_SERVICE service overrides all of these as NON_BOND. Example:
	 * characteristics {A, PERSONAL_CODE, ALARM_TIME} give CLASSIC at A, CLASSIC_V2 at
	 * PERSONAL_CODE, then PLUS. The result is also stored in deviceTypes.
	 */
	private DeviceTypes getDeviceTypeFromConnect(DeviceConnectListener.ConnectEvent device_connect) {

		for (BleCharacteristic bleCharacteristic : device_connect.device().getNativeCharacteristics_List()) {
			if (bleCharacteristic.getUuid().equals(PERSONAL_CODE)) {
				deviceTypes = DeviceTypes.CLASSIC_V2;
				break;
			} else {
				deviceTypes = DeviceTypes.CLASSIC;
			}
		}

		if (deviceTypes == DeviceTypes.CLASSIC_V2) {
			for (BleCharacteristic bleCharacteristic : device_connect.device().getNativeCharacteristics_List()) {
				if (bleCharacteristic.getUuid().equals(ALARM_TIME)) {
					deviceTypes = DeviceTypes.PLUS;
					break;
				}
			}
		}

		for(BleService bleService : device_connect.device().getNativeServices_List()) {
			if(bleService.getUuid().equals(AUTH_SERVICE)) {
				deviceTypes = DeviceTypes.NON_BOND;
				break;
			}
		}

		// Bonded types clear the no-bond and GPS flags on the application lock; NON_BOND leaves
		// them as they were.
		switch (deviceTypes) {
			case CLASSIC:
			case CLASSIC_V2:
			case PLUS:
				StartApplication.getLock().setNoBond(false);
				StartApplication.getLock().setGPS(false);
				break;
		}

		Log.d(LOG_TAG, "getDeviceTypeFromConnect: " + deviceTypes);
		return deviceTypes;
	}

	/**
	 * The no-reconnect filter is installed before the disconnect, so that the disconnect is not
	 * followed by a reconnect attempt. Then the bond and the data SweetBlue keeps for the device
	 * are removed.
	 */
	@Override
	public void forgetDevice() {
		StartApplication.getDevice().setListener_Reconnect(ReconnectFilter.noReconnect);
		StartApplication.getDevice().disconnect();
		StartApplication.getDevice().unbond();
		StartApplication.getDevice().clearAllData();
	}

	/**
	 * Sets the flag on the application lock and stores lock, settings and key fob together in one
	 * DbUpdateAll task.
	 */
	@Override
	public void updateLock(boolean isDoNotDisturbModeActivated) {
		Lock temp_lock = StartApplication.getLock();
		temp_lock.setDoNotDisturbModeActivated(isDoNotDisturbModeActivated);

		new DbUpdateAll(temp_lock, StartApplication.getSettings(), StartApplication.getKeyFob()).execute();
	}

	/**
	 * Writes muted sound (3), alarm off (0) and auto mode off (0). These are the values the parse
	 * methods ignore while the flag is set, so later reads keep the previous settings for
	 * deactivateDoNotDisturbMode to restore. All three writes report through the broadcast
	 * listeners.
	 */
	@Override
	public void activateDoNotDisturbMode() {
		LEDeviceImpl.this.write(SERVICE, TON, new byte[]{(byte) 0x03});
		LEDeviceImpl.this.write(SERVICE, ALARM, new byte[]{(byte) 0x00});
		LEDeviceImpl.this.write(SERVICE, AUTO_OPEN_CLOSE, new byte[]{(byte) 0x00});

		StartApplication.getLock().setDoNotDisturbModeActivated(true);

		updateLock(true);
	}

	@Override
	public void deactivateDoNotDisturbMode() {
		// Restores from the saved settings: the soundmode byte goes to TON, 1 or 0 for the alarm
		// flag goes to ALARM, and the 0 to 3 auto mode goes to AUTO_OPEN_CLOSE. Example: soundmode
		// 6, alarm on and auto mode 3 write 6, 1 and 3.
		LEDeviceImpl.this.write(SERVICE, TON, new byte[]{(byte) StartApplication.getSettings().getSoundSettings().getSoundmode()});

		int alarmByte = 0;

		if (StartApplication.getSettings().getAlarmSettings().isAlarm()) {
			alarmByte = 1;
		}
		LEDeviceImpl.this.write(SERVICE, ALARM, new byte[]{(byte) alarmByte});

		LEDeviceImpl.this.write(SERVICE, AUTO_OPEN_CLOSE, new byte[]{(byte) StartApplication.getSettings().getAutomaticSettings().getAutomaticReconnect()});

		StartApplication.getLock().setDoNotDisturbModeActivated(false);

		updateLock(false);
	}

	@Override
	public SetUpConnectListener getSetUpConnectListener() {
		return setUpConnectListener;
	}

	@Override
	public SetUpErrorCallback getSetUpErrorCallback() { return setUpErrorCallback; }

	@Override
	public SetUpCreateColorCodeListener getSetUpCreateColorCodeListener() {
		return setUpCreateColorCodeListener;
	}

	/**
	 * Prefers the lock built during set-up and otherwise uses the application lock.
	 */
	@Override
	public byte[] getLongTermKey() {
		if(lock != null) {
			return lock.getLongTermKey();
		}else {
			return StartApplication.getLock().getLongTermKey();
		}
	}

	/**
	 * Stores the key on the application lock and, during set-up, also on the lock being built, so
	 * both sources read by getLongTermKey agree.
	 */
	@Override
	public void setLongTermKey(byte[] longTermKey) {
		StartApplication.getLock().setLongTermKey(longTermKey);

		if(lock != null) {
			Log.d(LOG_TAG, "set long-term in device");
			lock.setLongTermKey(longTermKey);
		}
	}

	/**
	 * register the callback for the set up connect steps
	 */
	public void registerSetUpConnectListener(SetUpConnectListener setUpConnectListener) {
		// Only one set-up connect listener is kept; registering another replaces it.
		this.setUpConnectListener = setUpConnectListener;
	}

	/**
	 * register the callback for the color code set up steps
	 */
	public void registerSetUpCreateColorCodeListener(SetUpCreateColorCodeListener setUpCreateColorCodeListener) {
		this.setUpCreateColorCodeListener = setUpCreateColorCodeListener;
	}

	/**
	 * register a listener for lock state changes
	 */
	public void registerLESubscribeListener(LESubscribeListener leSubscribeListener) {
		leSubscribeListeners.add(leSubscribeListener);
	}

	/**
	 * unregister a listener for lock state changes
	 */
	public void unregisterLESubscribeListener(LESubscribeListener leSubscribeListener) {
		leSubscribeListeners.remove(leSubscribeListener);
	}

	/**
	 * register a listener for the connection progress
	 */
	public void registerProgressListener(ProgressListener progressListener) {
		progressListeners.add(progressListener);
	}

	/**
	 * unregister a listener for the connection progress
	 */
	public void unregisterProgressListener(ProgressListener progressListener) {
		progressListeners.remove(progressListener);
	}

	/**
	 * register the callback for set up errors
	 */
	public void registerSetUpErrorCallback(SetUpErrorCallback setUpErrorCallback) {
		this.setUpErrorCallback = setUpErrorCallback;
	}

	/** remove the callback for set up errors */
	public void unregisterSetUpErrorCallback() {
		this.setUpErrorCallback = null;
	}

	@Override
	public LEDeviceState getLEDeviceState() {
		return leDeviceState;
	}

	/**
	 * Handles connects started by reconnect. Success reads and stores the lock, retries only log,
	 * and a final failure either falls back to scanning or stops the progress display.
	 */
	private class ReconnectDeviceConnectListener implements DeviceConnectListener {


		@Override
		public void onEvent(ConnectEvent connectEvent) {
			if (connectEvent.wasSuccess()) {
				handleSuccessEvent(connectEvent);
			} else if (connectEvent.isRetrying()) {
				Log.w(LOG_TAG, "ReconnectDeviceConnectListener.onEvent: is still retrying count: " + connectEvent.failEvent().failureCountSoFar() + "\n" + connectEvent.failEvent());
			} else {
				Log.e(LOG_TAG, "ReconnectDeviceConnectListener.onEvent: failed because " + connectEvent.failEvent().status() + ", should be reported to the user=" + connectEvent.failEvent().shouldBeReportedToUser() + "\n" + connectEvent.failEvent());
				handleFailEvent(connectEvent);
			}
		}

		/**
		 * Every final failure clears IS_BACKGROUND_CONNECT_RUNNING. Only a native connection
		 * failure leads to a scan fallback. The listed failures stop progress with a notification,
		 * and any other status leaves the progress listeners untouched.
		 */
		private void handleFailEvent(ConnectEvent connectEvent) {
			Log.w(LOG_TAG, "handleNativeConnectionFailed: fail limit reached! \n" + connectEvent);
			sharedPreferencesManager.save("IS_BACKGROUND_CONNECT_RUNNING", false);
			switch (connectEvent.failEvent().status()) {
				case NATIVE_CONNECTION_FAILED:
					handleNativeConnectionFailed();
					break;
				case DISCOVERING_SERVICES_FAILED:
				case BONDING_FAILED:
				case AUTHENTICATION_FAILED:
				case INITIALIZATION_FAILED:
				case ROGUE_DISCONNECT:
					cancelProgressListeners(true);
					break;
			}
		}

		private void cancelProgressListeners(boolean showNotification) {
			if (progressListeners != null) {
				for (ProgressListener progressListener : progressListeners) {
					progressListener.onProgressStop(showNotification);
				}
			}
		}

		/**
		 * On Oreo and up, when a background scan is marked as running, progress stops with a
		 * notification and scanInBackground is called. Otherwise a five-second scanReconnect is
		 * tried.
		 */
		private void handleNativeConnectionFailed() {
			Log.d(LOG_TAG, "handleNativeConnectionFailed: trying once with scan and reconnect.");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (sharedPreferencesManager.load("IS_BACKGROUND_SCAN_RUNNING", false)) {
					cancelProgressListeners(true);
					LEDeviceImpl.this.scanInBackground();
				} else {
					LEDeviceImpl.this.scanReconnect();
				}
			} else {
				LEDeviceImpl.this.scanReconnect();
			}
		}

		/**
		 * getDeviceTypeFromConnect also clears the no-bond flag for bonded types, so the isNoBond
		 * check below reflects the type found on this connect.
		 */
		private void handleSuccessEvent(ConnectEvent connectEvent) {

			SharedPreferencesManager.getInstance().save("IS_BACKGROUND_CONNECT_RUNNING", false);

			if(DeviceTypes.NON_BOND == getDeviceTypeFromConnect(connectEvent)) {
				// A NON_BOND lock goes to the no-bond manager only when the device is already
				// bonded, and it uses the stored lock name rather than the native name.
				if(connectEvent.device().is(BleDeviceState.BONDED)) {
					noBondManager.init(LEDeviceImpl.getInstance(), connectEvent.device().getMacAddress(), StartApplication.getLock().getName());
					noBondManager.subscribeServiceChannels();
				} else {
					Log.e(LOG_TAG, "reconnect->connect: device is NON_BOND, but it is not BONDED!");
				}
			}

			if (StartApplication.getLock().isNoBond()) {
				Log.d(LOG_TAG, "reconnect: IS NO BOND");
			} else {

				/* after a successful connection read all characteristics and store the lock data */
				LEDeviceImpl.this.readAllCharacteristics(new TransactionInitListener() {
					@Override
					public void onSuccess() {
						// Same storing order as in reconnectInBackground: the lock row first, then
						// settings and key fob with the lock id, and the key fob only when it has
						// been set up.
						new DbUpdateLock().execute(StartApplication.getLock());
						StartApplication.getSettings().setId(StartApplication.getLock().getId());
						StartApplication.getKeyFob().setId(StartApplication.getLock().getId());
						new DbAddOrUpdateSettings().execute(StartApplication.getSettings());

						if(StartApplication.getKeyFob().isKeyFobSetUp()) {
							new DbAddOrUpdateKeyFob().execute(StartApplication.getKeyFob());
						}
					}

					@Override
					public void onFailed(ReadWriteListener.Status status) {
						Log.e(LOG_TAG, "reconnect->connect->onFailed: failed on reading all characteristics \n" + status);
						cancelProgressListeners(true);
					}
				});
			}
		}
	}
}
