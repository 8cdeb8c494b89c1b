/*
 * Keeps a cached set of ignored destinations, gathered from every config loaded at CONFIG_PATH.
 * The first lookup also registers the singleton as a listener on that path. A save, delete or
 * rename there drops the cache, so the next lookup reads the set again.
 */
package com.aldavio.killswitch.config;

import com.brirador.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The kill switch configuration "/Kill Switch": its setting "Destinations To Ignore" lists the
 * destinations whose orders the kill switch never cancels. Read once, and again after it changes.
 */
public class KillSwitchConfigDescriptorConfig extends ConfigListenerAdapter {

	private static final long serialVersionUID = 1L;

	public static final String CONFIG_PATH = "/Kill Switch";
	public static final String DESTINATIONS_TO_IGNORE = "Destinations To Ignore";

	private static final String CLASSNAME = KillSwitchConfigDescriptorConfig.class.getName();
	private static final KillSwitchConfigDescriptorConfig singleton = new KillSwitchConfigDescriptorConfig();

	/**
	 * A null value means the set is not loaded yet or was dropped by a change event.
	 */
	private transient Set<String> destinationsToIgnore;
	/**
	 * Makes sure the listener is added only once, even when a failed load is retried.
	 */
	private transient boolean listening;

	public static KillSwitchConfigDescriptorConfig getInstance() {
		return singleton;
	}

	/** A configuration that cannot be read is logged, ignores nothing and is read again next time. */
	public synchronized boolean isDestinationtoIgnore(String destName) {
		if (destinationsToIgnore == null) {
			Set<String> loaded = new HashSet<String>();
			try {
				if (!listening) {
					ConfigManagerFactory.getInstance().getConfigManager().addConfigListener(CONFIG_PATH, this);
					// Set only after addConfigListener returns, so a failed registration is tried
					// again on the next lookup.
					listening = true;
				}
				for (Config config : ConfigManagerFactory.getInstance().getConfigManager().loadConfigs(CONFIG_PATH)) {
					Config destinations = config.getChild(DESTINATIONS_TO_IGNORE);
					// A missing child, or a value that is not a Collection, adds nothing. Each
					// element goes through String.valueOf, so a null element becomes "null".
					if (destinations != null && destinations.getValue() instanceof Collection) {
						for (Object destination : (Collection<?>) destinations.getValue()) {
							loaded.add(String.valueOf(destination));
						}
					}
				}
			} catch (Exception e) {
				Log.error(CLASSNAME, "isDestinationtoIgnore", "Unable to read " + CONFIG_PATH, e);
				return false;
			}
			// The set is stored only after every config has been read, so a failure partway leaves
			// no partial cache.
			destinationsToIgnore = loaded;
		}
		return destinationsToIgnore.contains(destName);
	}

	/**
	 * Synchronized like the lookup, so a change event waits for a load in progress before it drops
	 * the result.
	 */
	private synchronized void clear() {
		destinationsToIgnore = null;
	}

	public void configSaved(SaveConfigEvent event) {
		clear();
	}

	public void configDeleted(DeleteConfigEvent event) {
		clear();
	}

	public void configRenamed(RenameConfigEvent event) {
		clear();
	}
}
