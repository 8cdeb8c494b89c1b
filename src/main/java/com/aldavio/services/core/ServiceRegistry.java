package com.aldavio.services.core;

import com.brirador.utils.Log;
import com.aldavio.library.util.Service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The services of a process, by name. start() starts them in the order they were added; a
 * service that fails to start is logged and the others still start. stop() stops the started
 * ones in reverse order.
 */
public abstract class ServiceRegistry {
	private static final String CLASSNAME = ServiceRegistry.class.getName();

	private final Map<String, Service> services = new LinkedHashMap<String, Service>();
	private final List<Service> started = new ArrayList<Service>();

	/**
	 * Adds the service under its name, in place of any service of that name.
	 */
	public synchronized void addService(Service service) {
		services.put(service.getName(), service);
	}

	public synchronized void removeService(String name) {
		services.remove(name);
	}

	public synchronized void start() {
		for (Service service : services.values()) {
			if (started.contains(service)) {
				continue;
			}
			try {
				service.start();
				started.add(service);
				Log.notice(CLASSNAME, "start", "Started service: " + service.getName());
			} catch (Exception e) {
				Log.error(CLASSNAME, "start", "Unable to start service " + service.getName() + ".", e);
			}
		}
	}

	public synchronized void stop() {
		for (int i = started.size() - 1; i >= 0; i--) {
			Service service = started.get(i);
			try {
				service.stop();
				Log.notice(CLASSNAME, "stop", "Stopped service: " + service.getName());
			} catch (Exception e) {
				Log.error(CLASSNAME, "stop", "Unable to stop service " + service.getName() + ".", e);
			}
		}
		started.clear();
	}
}
