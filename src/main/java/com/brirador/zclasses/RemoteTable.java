package com.brirador.zclasses;

import com.brirador.server.Destination;
import com.aldavio.configuration.Config;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The destinations, by name.
 */
public class RemoteTable implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Destination> destinations = new LinkedHashMap<String, Destination>();

	public synchronized void add(Destination destination) {
		destinations.put(destination.getDestinationName(), destination);
	}

	public synchronized void remove(Destination destination) {
		destinations.remove(destination.getDestinationName());
	}

	/** The destination takes the session of its changed configuration. */
	public synchronized void modify(Destination destination, Config config) {
		destination.modify(config);
	}

	/** The destination keeps its sessions under the new name. */
	public synchronized void rename(Destination destination, String newDestinationName) {
		destinations.remove(destination.getDestinationName());
		destination.setDestinationName(newDestinationName);
		destinations.put(newDestinationName, destination);
	}

	/** The destination of the name, or null. */
	public synchronized Destination getDestination(String destinationName) {
		return destinations.get(destinationName);
	}

	/** The names of the destinations on the session, comp IDs compared ignoring case. */
	public synchronized Set<String> getDestinationNames(String localCompID, String remoteCompID) {
		Set<String> names = new LinkedHashSet<String>();
		for (Destination destination : destinations.values()) {
			if (localCompID != null && localCompID.equalsIgnoreCase(destination.getSenderCompID())
				&& remoteCompID != null && remoteCompID.equalsIgnoreCase(destination.getCompId())) {
				names.add(destination.getDestinationName());
			}
		}
		return names;
	}

	public synchronized String[] getAllDestinations() {
		return destinations.keySet().toArray(new String[destinations.size()]);
	}

	/** The destinations' comp IDs, each once. */
	public synchronized String[] getAllCompIds() {
		Set<String> compIds = new LinkedHashSet<String>();
		for (Destination destination : destinations.values()) {
			compIds.add(destination.getCompId());
		}
		return compIds.toArray(new String[compIds.size()]);
	}
}
