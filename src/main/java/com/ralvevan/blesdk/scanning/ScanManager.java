package com.ralvevan.blesdk.scanning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.Beacon;
import app.core.LocationFix;
import sdk.bootstrap.ErrorCodeException;
import app.ble.BeaconScanner;

import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.configuration.Spot;
import com.ralvevan.coresdk.configuration.SdkConfiguration;
import com.ralvevan.coresdk.logging.LogListener;
import com.ralvevan.coresdk.logging.LogManager;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The {@link com.ralvevan.blesdk.scanning.ScanManager} starts and stops scanning for
 * deployments and forwards scan events to the registered {@link LogListener}s.
 * <p>
 * The {@link com.ralvevan.blesdk.scanning.ScanManager} is a singleton class.
 * </p>
 *
 * @see com.ralvevan.blesdk.scanning.ScanManager.ScanReceiver
 * @see com.ralvevan.coresdk.logging.LogManager
 */
public class ScanManager {

	/**
	 * Volatile so the unsynchronized first check in initialize() sees a fully built instance
	 * published by another thread.
	 */
	private static volatile ScanManager instance;

	/**
	 * Built during field initialization, so it already exists when the constructor registers it.
	 */
	private final BroadcastReceiver scanReceiver = new ScanReceiver(this);

	/**
	 * Guarded by its own monitor; every read, prune and dispatch synchronizes on this list.
	 */
	final ArrayList<LogListener> listeners = new ArrayList<LogListener>();

	/**
	 * Three worker threads mean broadcasts can be handled concurrently and finish out of order;
	 * the listener calls are serialized by the list's lock, and the updates of the stored active
	 * scans by this object's lock.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(3);

	private ScanManager() {
		final Context context;
		// If anything here throws, the exception is only logged and the instance is still created,
		// but no scan broadcasts will reach it.
		try {
			context = BeaconScanner.getInstance(null).context;
			IntentFilter scanFilter = new IntentFilter();
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ENTRY");
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT_ENTRY");
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT");
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.FAILED");
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.STOPPED");
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.STARTED");
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.STRONG_BEACON");
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.SCAN_RESULT");
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ZONE_CHANGE");
			scanFilter.addAction("com.ralvevan.beaconplusbasesdk.scanning.action.GPS_LOCATION_CHANGE");
			// Registered with LocalBroadcastManager, so only broadcasts sent inside this process
			// arrive, including the ones from broadcastFailure.
			LocalBroadcastManager.getInstance(context).registerReceiver(scanReceiver, scanFilter);
		} catch (Exception ex) {
			SdkLogger.logException(ex);
		}

	}

	/**
	 * This method is called whenever the scan receiver receives a FAILED scan action.
	 * <p>
	 * Only the error codes 2001 and 2002 are handled. A deployment id of 0 stands for all
	 * active scans; any other deployment id is recorded as an active scan. Every listener is
	 * then notified once per affected deployment.
	 * </p>
	 *
	 * @param errorCode    the reason for scan failure
	 * @param deploymentId the deployment id of the failed scan, or 0 for all active scans
	 */
	private void notifyScanError(int errorCode, long deploymentId) {
		// Every other error code leaves this set unused and notifies nobody.
		Set<Long> deployments = new HashSet<Long>();
		if (2002 == errorCode || 2001 == errorCode || 2001 == errorCode) {
			// A deployment id of 0 expands to every stored active scan; entries that do not parse
			// as a long are logged and skipped.
			if (0 == deploymentId) {
				Set<String> activeScans = Preferences.getStringSetPref("bcnsdk-active-scans");
				for (String scan : activeScans) {
					try {
						deployments.add(Long.parseLong(scan));
					} catch (NumberFormatException nfe) {
						SdkLogger.logException(nfe);
					}
				}
			} else {
				// The failed deployment is also written into the active-scan set.
				deployments.add(deploymentId);
				synchronized (this) {
					Set<String> activeScans = Preferences.getStringSetPref("bcnsdk-active-scans");
					activeScans.add(String.valueOf(deploymentId));
					Preferences.setStringSetPref("bcnsdk-active-scans", activeScans);
				}
			}
			synchronized (listeners) {
				// One exception object is shared by every listener and deployment in this
				// dispatch.
				ScanException scanException = new ScanException(errorCode);
				listeners.removeAll(Collections.singleton(null));
				for (LogListener listener : listeners) {
					// With an empty deployment set, listeners receive no calls.
					for (Long deployment : deployments) {
						listener.onEventLogged(scanException, deployment);
					}
				}
			}
		}
	}

	/**
	 * This method is called whenever the scan receiver receives a STARTED scan action.
	 * <p>
	 * The deployment is recorded as an active scan and every listener is notified by calling
	 * {@link com.ralvevan.coresdk.logging.LogListener#onEntryRemoved(long)} with the deployment id.
	 * </p>
	 *
	 * @param deploymentId the deployment id for which scanning started
	 */
	final void onScanStarted(long deploymentId) {
		synchronized (this) {
			Set<String> activeScans = Preferences.getStringSetPref("bcnsdk-active-scans");
			activeScans.add(String.valueOf(deploymentId));
			Preferences.setStringSetPref("bcnsdk-active-scans", activeScans);
		}
		synchronized (listeners) {
			listeners.removeAll(Collections.singleton(null));
			for (LogListener listener : listeners) {
				listener.onEntryRemoved(deploymentId);
			}
		}
	}

	/**
	 * This method is called whenever the scan receiver receives a STOPPED scan action.
	 * <p>
	 * The deployment is removed from the active scans and every listener is notified by calling
	 * {@link com.ralvevan.coresdk.logging.LogListener#onEntryExpired(long)} with the deployment id.
	 * </p>
	 *
	 * @param deploymentId the deployment id for which scanning stopped
	 */
	final void onScanStopped(final long deploymentId) {
		synchronized (this) {
			Set<String> activeScans = Preferences.getStringSetPref("bcnsdk-active-scans");
			activeScans.remove(String.valueOf(deploymentId));
			Preferences.setStringSetPref("bcnsdk-active-scans", activeScans);
		}
		synchronized (listeners) {
			listeners.removeAll(Collections.singleton(null));
			for (LogListener listener : listeners) {
				listener.onEntryExpired(deploymentId);
			}

		}
	}

	/**
	 * Instantiate {@link com.ralvevan.blesdk.scanning.ScanManager} instance if it does not exist
	 * in a thread-safe manner.
	 */
	private static void initialize() {
		// Double-checked locking: the lock is taken only while no instance exists yet.
		if (null == instance) {
			synchronized (ScanManager.class) {
				if (null == instance) {
					// Must be assigned before resumeActiveScans, which calls getInstance() again;
					// that nested call sees a non-null instance and returns at once.
					instance = new ScanManager();
					instance.addListener(LogManager.getInstance());

					instance.resumeActiveScans();
				}
			}
		}
	}

	/**
	 * When the deployment has no configuration, the service is still told to stop, with an empty
	 * beacon list.
	 */
	private void stopScanService(long deploymentId) {
		Context context = BeaconScanner.getInstance(null).context;
		SdkConfiguration deployment = ConfigurationManager.getInstance().getConfiguration(deploymentId);
		ArrayList<Spot.Beacon.TrackedBeacon> beaconConfigs = new ArrayList<>();
		if (null != deployment) {
			beaconConfigs.addAll(deployment.getDevices());
		}
		ScanService.stopScanService(context, deploymentId, beaconConfigs);
	}

	public static ScanManager getInstance() {
		initialize();
		return instance;
	}

	public void resumeActiveScans() {
		// The resume set is cleared before any scan starts, so each stored entry is tried once per
		// call and a failed start is not retried later.
		Set<String> activeScans = Preferences.getStringSetPref("bcnsdk-scans-to-resume");
		Preferences.setStringSetPref("bcnsdk-scans-to-resume", new HashSet<String>());
		SdkLogger.info("ScanManager:resumeActiveScans()", "Resuming active scans. #" + activeScans.size());
		for (String scan : activeScans) {
			try {
				long deploymentId = Long.parseLong(scan);
				ScanManager.getInstance().startScan(deploymentId);
			} catch (NumberFormatException excp) {
				SdkLogger.logException(excp);
			}
		}
	}

	/**
	 * Saves the current active scans as the set to resume, then reports the reason and stops the
	 * service for each one. Only reasons 2001 and 2002 reach listeners.
	 */
	public void stopActiveScans(int reason) {
		Set<String> activeScans = Preferences.getStringSetPref("bcnsdk-active-scans");
		// Returning early leaves any previously saved resume set untouched.
		if (activeScans.isEmpty()) {
			return;
		}

		SdkLogger.info("ScanManager:stopActiveScans()", "Stopping active scans. #" + activeScans.size());
		Preferences.setStringSetPref("bcnsdk-scans-to-resume", activeScans);
		for (String scan : activeScans) {
			try {
				long deploymentId = Long.parseLong(scan);
				notifyScanError(reason, deploymentId);
				ScanManager.getInstance().stopScanService(deploymentId);
			} catch (NumberFormatException excp) {
				SdkLogger.logException(excp);
			}
		}
	}

	/**
	 * Start the {@link com.ralvevan.blesdk.scanning.ScanService} for all the Beacons configured
	 * in the {@link com.ralvevan.coresdk.configuration.SdkConfiguration} of the given deployment.
	 * Does nothing if the deployment has no configuration.
	 */
	public void startScan(long deploymentId) {
		Context context = BeaconScanner.getInstance(null).context;
		SdkConfiguration deployment = ConfigurationManager.getInstance().getConfiguration(deploymentId);
		// Deployments without a configuration are skipped silently, with no failure broadcast.
		if (null == deployment) {
			return;
		}

		ArrayList<Spot.Beacon.TrackedBeacon> beaconConfigs = new ArrayList<>();
		beaconConfigs.addAll(deployment.getDevices());
		ScanService.startScanService(context, deploymentId, deployment, beaconConfigs);

	}

	/**
	 * Delivered through the same local broadcast channel, so it ends up in notifyScanError on an
	 * executor thread.
	 */
	public void broadcastFailure(long deploymentId, int failureCode) {
		Context context = BeaconScanner.getInstance(null).context;
		Intent scanIntent = new Intent("com.ralvevan.beaconplusbasesdk.scanning.action.FAILED");
		scanIntent.putExtra("extra-error-code", failureCode);
		scanIntent.putExtra("extra-deployment-id", deploymentId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(scanIntent);
	}

	/**
	 * Adds a scan-related {@link LogListener} to the Manager which gets notified of scan events.
	 * Null listeners and listeners that are already registered are ignored.
	 *
	 * @param listener a {@link LogListener} that gets notified of scan events
	 */
	public void addListener(LogListener listener) {
		synchronized (listeners) {
			// contains() compares with equals(), so an equal listener is not added twice.
			if (null != listener && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Starts the initialize service, then scanning for every deployment that has a configuration.
	 */
	public void startAllScans() throws ErrorCodeException {
		Context context = BeaconScanner.getInstance(null).context;

		// The initialize service is started before any per-deployment scan.
		ScanService.initializeScanService(context);

		// Live devices whose configuration is null are skipped.
		for (com.ralvevan.coresdk.configuration.DeploymentConfiguration device : BeaconScanner.getInstance(null).getDevices()) {
			SdkConfiguration deployment = device.getConfiguration();
			if (null == deployment) {
				continue;
			}
			ArrayList<Spot.Beacon.TrackedBeacon> beaconConfigs = new ArrayList<>();
			beaconConfigs.addAll(deployment.getDevices());
			ScanService.startScanService(context, device.getDeploymentId(), deployment, beaconConfigs);
		}
	}

	/**
	 * Stops the whole service in one call; neither the active-scan nor the resume preference set
	 * is changed here.
	 */
	public void stopAllScans() {
		Context context = BeaconScanner.getInstance(null).context;
		ScanService.stopAllScans(context);
	}

	class ScanReceiver extends BroadcastReceiver {

		final ScanManager manager;

		ScanReceiver(ScanManager manager) {
			this.manager = manager;
		}

		/**
		 * This method is called whenever the scan receiver receives a SPOT_ENTRY or
		 * SPOT_EXIT_ENTRY scan action.
		 * <p>
		 * Every listener is notified by calling
		 * {@link com.ralvevan.coresdk.logging.LogListener#onEntryAdded(Beacon)} with the scanned
		 * entry as the <code>beacon</code> parameter.
		 * </p>
		 *
		 * @param scanEntered a {@link Beacon} that has just entered the scan range
		 */
		private void notifyBeaconEntry(Beacon scanEntered) {
			synchronized (manager.listeners) {

				manager.listeners.removeAll(Collections.singleton(null));
				for (LogListener listener : manager.listeners) {
					listener.onEntryAdded(scanEntered);
				}
			}
		}

		/**
		 * This method is called whenever the scan receiver receives a GPS_LOCATION_CHANGE scan
		 * action.
		 * <p>
		 * Every listener is notified by calling
		 * {@link com.ralvevan.coresdk.logging.LogListener#onStatusChanged(LocationFix)} with the
		 * GPS point as the <code>locationFix</code> parameter.
		 * </p>
		 *
		 * @param locationFix a {@link LocationFix} that has just changed the GPS location
		 */
		private void notifyGpsLocation(LocationFix locationFix) {
			synchronized (manager.listeners) {

				manager.listeners.removeAll(Collections.singleton(null));
				for (LogListener listener : manager.listeners) {
					listener.onStatusChanged(locationFix);
				}
			}
		}

		/**
		 * This method is called whenever the scan receiver receives a SCAN_RESULT scan action
		 * with the list of scanned entries.
		 * <p>
		 * Every listener is notified by calling
		 * {@link com.ralvevan.coresdk.logging.LogListener#onEntriesLoaded(ArrayList)} with the
		 * ArrayList of scanned entries as the <code>beacons</code> parameter.
		 * </p>
		 *
		 * @param beacons a list of {@link Beacon}s that are currently within the scan range
		 */
		private void notifyScanResults(ArrayList<Beacon> beacons) {
			synchronized (manager.listeners) {

				manager.listeners.removeAll(Collections.singleton(null));
				for (LogListener listener : manager.listeners) {
					listener.onEntriesLoaded(beacons);
				}
			}
		}

		/**
		 * This method is called whenever the scan receiver receives a SPOT_EXIT or
		 * SPOT_EXIT_ENTRY scan action.
		 * <p>
		 * Every listener is notified of the {@link Beacon} that has left.
		 * </p>
		 *
		 * @param scanExited a {@link Beacon} that has just exited the scan range
		 */
		final void notifyBeaconExit(Beacon scanExited) {
			synchronized (manager.listeners) {
				manager.listeners.removeAll(Collections.singleton(null));
				for (LogListener listener : manager.listeners) {
					listener.onEntrySent(scanExited);
				}
			}
		}

		/**
		 * This method is called whenever the scan receiver receives a STRONG_BEACON scan action
		 * with the strongest scanned device.
		 * <p>
		 * Every listener is notified by calling
		 * {@link com.ralvevan.coresdk.logging.LogListener#onEntryFailed(Beacon)} with the
		 * strongest scanned device as the <code>theStrongest</code> parameter.
		 * </p>
		 *
		 * @param theStrongest the {@link Beacon} with the strongest signal at the given time
		 */
		final void notifyStrongBeacon(Beacon theStrongest) {
			synchronized (manager.listeners) {

				manager.listeners.removeAll(Collections.singleton(null));
				for (LogListener listener : manager.listeners) {
					listener.onEntryFailed(theStrongest);
				}
			}
		}

		final void notifyZoneChange(Beacon beacon) {
			synchronized (manager.listeners) {

				manager.listeners.removeAll(Collections.singleton(null));
				for (LogListener listener : manager.listeners) {
					listener.onEntryDropped(beacon);
				}
			}
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Work is moved off the thread that delivers broadcasts; any exception is logged per
			// event and does not affect later ones.
			manager.executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						SdkLogger.info("ScanManager:mScanBroadcastReceiver", intent.getAction());
						Beacon scanEvent;

						String action = intent.getAction();

						// A null action makes the String switch throw a NullPointerException,
						// which the catch below logs.
						switch (action) {
							case "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT":
								scanEvent = intent.getParcelableExtra("extra-beacon1");
								notifyBeaconExit(scanEvent);
								break;
							// Exit is reported for extra-beacon2, then control falls through so
							// entry is reported for extra-beacon1; exit always comes first.
							case "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_EXIT_ENTRY":
								scanEvent = intent.getParcelableExtra("extra-beacon1");
								Beacon exitEvent = intent.getParcelableExtra("extra-beacon2");
								notifyBeaconExit(exitEvent);
							case "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ENTRY":
								scanEvent = intent.getParcelableExtra("extra-beacon1");
								notifyBeaconEntry(scanEvent);
								break;
							case "com.ralvevan.beaconplusbasesdk.scanning.action.SCAN_RESULT":
								ArrayList<Beacon> beacons = intent.getParcelableArrayListExtra("extra-beacon-list");
								notifyScanResults(beacons);
								break;
							case "com.ralvevan.beaconplusbasesdk.scanning.action.SPOT_ZONE_CHANGE":
								scanEvent = intent.getParcelableExtra("extra-beacon1");
								notifyZoneChange(scanEvent);
								break;
							case "com.ralvevan.beaconplusbasesdk.scanning.action.STRONG_BEACON":
								scanEvent = intent.getParcelableExtra("extra-beacon1");
								notifyStrongBeacon(scanEvent);
								break;
							case "com.ralvevan.beaconplusbasesdk.scanning.action.GPS_LOCATION_CHANGE":
								LocationFix locationFix = intent.getParcelableExtra("extra-gps-point");
								notifyGpsLocation(locationFix);
								break;
							case "com.ralvevan.beaconplusbasesdk.scanning.action.STARTED":
								// A missing deployment id defaults to 0 and is recorded as the
								// active scan "0".
								long startedId = intent.getLongExtra("extra-deployment-id", 0);
								manager.onScanStarted(startedId);
								break;
							case "com.ralvevan.beaconplusbasesdk.scanning.action.STOPPED":
								long stoppedId = intent.getLongExtra("extra-deployment-id", 0);
								manager.onScanStopped(stoppedId);
								break;
							case "com.ralvevan.beaconplusbasesdk.scanning.action.FAILED":
								// A missing error code defaults to 0, which notifyScanError
								// ignores. A missing deployment id defaults to 0, meaning all
								// active scans.
								int reason = intent.getIntExtra("extra-error-code", 0);
								long deploymentId = intent.getLongExtra("extra-deployment-id", 0);
								manager.notifyScanError(reason, deploymentId);
								break;
							default:
								break;
						}

					} catch (Exception excp) {
						SdkLogger.logException(excp);
					}
				}
			});

		}
	}
}
