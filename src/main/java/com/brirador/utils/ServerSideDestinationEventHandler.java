/*
 * Keeps the remote destination table and the cached FIX session status in step with configuration
 * changes under the /Destination key. A listener registered once with the configuration manager
 * routes save, delete and rename events to static helpers: saves add a new destination or modify
 * an existing one, deletes remove it from the table, and renames move the table entry and its
 * cached status to the new name. Status updates and the status-changed notification run while
 * holding the lock on the FixEngineStateInfo singleton.
 */
package com.brirador.utils;

import com.brirador.sahara.communicator.ZConnection;
import com.brirador.server.Destination;
import com.brirador.server.FixConnectionStatus;
import com.brirador.server.FixConnectionStatusType;
import com.brirador.zclasses.RemoteTable;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.plugin.TranslatorManager;

import java.util.Set;

public class ServerSideDestinationEventHandler {
	private static final String className = "ServerSideDestinationEventHandler";
	/**
	 * Set only after addConfigListener succeeds, so a failed registration can be retried by a
	 * later call; read and written only inside the synchronized method.
	 */
	private static boolean isListenerRegistered = false;
	
	public static synchronized void registerDestinationConfigListener() {
		if(!isListenerRegistered) {
			ConfigListener listener = new ConfigListener() {
				private static final long serialVersionUID = 1L;

				// A save event can carry several configs; only those keyed /Destination are
				// handled, with the config id used as the destination name.
				public void configSaved(SaveConfigEvent saveEvent) {
					Set<Config> configs = saveEvent.getConfigs();
					for(Config config : configs) {
						String configKey = config.getKey();
						if(configKey.equals("/Destination")) {
							String destinationName = config.getId();
							saveDestination(destinationName, config);
						}
					}
				}

				public void configDeleted(DeleteConfigEvent deleteEvent) {
					Set<ConfigPath> configPaths = deleteEvent.getConfigPaths();
					for(ConfigPath path : configPaths) {
						String configKey = path.getConfigDescriptionPath();
						if(configKey.equals("/Destination")) {
							String destinationName = path.getInstanceName();
							deleteDestination(destinationName);
						}
					}
				}

				public void configRenamed(RenameConfigEvent renameEvent) {
					ConfigPath oldPath = renameEvent.getOldPath();
					ConfigPath newPath = renameEvent.getNewPath();
					// Acts only when both paths describe a destination; a rename that moves a
					// config to another description path is ignored.
					if(oldPath.getConfigDescriptionPath().equals("/Destination") &&
							oldPath.getConfigDescriptionPath().equals(newPath.getConfigDescriptionPath())) {
						renameDestination(oldPath.getInstanceName(), newPath.getInstanceName());
					}
				}

				// Not worried about these events.
				public void configAssigned(AssignConfigEvent assignEvent) {}
				public void configUnassigned(UnassignConfigEvent unassignEvent) {}
			};
	
			try {
				ConfigManagerFactory.getInstance().getConfigManager().addConfigListener(listener);
				isListenerRegistered = true;
				Log.notice(className, "registerDestinationConfigListener()", "Registered destination config listener");
			}
			catch (Exception e) {
				Log.error(className, "registerDestinationConfigListener()", e);
			}
		}
	}
	
	private static void saveDestination(String destinationName, Config config) {
		RemoteTable remoteTable = ZConnection.getInstance().getRemoteTable();
		Destination destination = remoteTable.getDestination(destinationName);
		String oldSenderCompID = null;
		String oldTargetCompID = null;
		boolean isDestinationModified = false;

		// A destination not yet in the table is built and registered by addDestination, then
		// fetched again so later steps use the table's instance; if it cannot be built, the method
		// stops before touching status.
		if(destination == null) {
			if(!addDestination(config)) {
			    return;
			}
			
			destination = remoteTable.getDestination(destinationName);
		}
		else {
			// Capture old destination info that might change.
			oldSenderCompID = destination.getSenderCompID();
			// Captured before modify so the status step can detect changed comp IDs; for a new
			// destination both stay null.
			oldTargetCompID = destination.getCompId();
			
			// Call modify on the RemoteTable to do any modifications required at the RemoteTable level
			// and to update the Destination's internal values.
			ZConnection.getInstance().getRemoteTable().modify(destination, config);
			isDestinationModified = true;
		}
		
		boolean fireStatusChanged = false;
		FixEngineStateInfo fixEngineStateInfo = FixEngineStateInfo.getInstance();
		synchronized(fixEngineStateInfo) {
			FixConnectionStatus fixConnectionStatus = (FixConnectionStatus)fixEngineStateInfo.getCachedFixConnectionStatus();
			// The status is looked up by current sender and target comp IDs but stored back under
			// the destination name.
			FixConnectionStatusType statusType = fixConnectionStatus.getFixSessionStatus(destination.getSenderCompID(), destination.getCompId());
			
			// Status doesn't exist, so add it as unknown.
			if(statusType == null) {
				fixConnectionStatus.setFixSessionStatus(destination.getDestinationName(), FixConnectionStatusType.UNKNOWN);
				fireStatusChanged = true;
			}
			else {
				// Check if the compIDs changed.
				if(!destination.getSenderCompID().equals(oldSenderCompID) || !destination.getCompId().equals(oldTargetCompID)) {
					fixConnectionStatus.setFixSessionStatus(destination.getDestinationName(), statusType);
					fireStatusChanged = true;
				}
			}

			// Notification is sent inside the synchronized block, before the lock is released to
			// other code synchronizing on the same instance.
			if(fireStatusChanged) {
				fireStatusChanged(fixConnectionStatus);
			}
		}

		// Reload the translator if requested.
		Config childConfig = config.getChild("Reload Translator");
		// The value is checked for null before getBooleanValue; new destinations are skipped
		// because addDestination already reloaded their translator.
		if(childConfig.getValue() != null && childConfig.getBooleanValue() && isDestinationModified) {
			TranslatorManager.getInstance().reloadTranslator(destination);
		}
	}

	private static void fireStatusChanged(FixConnectionStatus fixConnectionStatus) {
		FixEngineStateInfo fixEngineStateInfo = FixEngineStateInfo.getInstance();
		fixEngineStateInfo.statusChanged(fixConnectionStatus);
	}
	
	private static boolean addDestination(Config config) {
		// Returning false makes saveDestination give up without changing the table or status.
		Destination destination = Destination.getDestination(config);
		if(destination == null) {
			Log.notice(className, "addDestination", "Unable to retrieve destination from config for : " + config.getId());
			return false;
		}
		
		ZConnection.getInstance().getRemoteTable().add(destination);
		Log.notice(className, "addDestination", "Added destination : " + destination.getDestinationName());
		TranslatorManager.getInstance().reloadTranslator(destination);
		return true;
	}
	
	private static void deleteDestination(String destinationName) {
		RemoteTable remoteTable = ZConnection.getInstance().getRemoteTable();
		Destination destination = remoteTable.getDestination(destinationName);
		
		// Deleting a name that is not in the table does nothing.
		if(destination == null) {
			return;
		}
		
		remoteTable.remove(destination);
		Log.notice(className, "deleteDestination", "Destination removed : " + destinationName);
	}
	
	private static void renameDestination(String destinationName, String newDestinationName) {
		RemoteTable remoteTable = ZConnection.getInstance().getRemoteTable();
		Destination destination = remoteTable.getDestination(destinationName);
		
		if(destination != null) {
			remoteTable.rename(destination, newDestinationName);
			
			// Rename the cached connection status too.
			FixEngineStateInfo fixEngineStateInfo = FixEngineStateInfo.getInstance();
			synchronized(fixEngineStateInfo) {
				FixConnectionStatus fixConnectionStatus = (FixConnectionStatus)fixEngineStateInfo.getCachedFixConnectionStatus();
				// Status is read under the old name and written under the new one, then a change
				// is fired, all under the same lock saveDestination uses.
				FixConnectionStatusType statusType = fixConnectionStatus.getFixSessionStatus(destinationName);
				fixConnectionStatus.setFixSessionStatus(newDestinationName, statusType);
				fireStatusChanged(fixConnectionStatus);
			}
		}
	}
}
