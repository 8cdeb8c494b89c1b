package com.aldavio.services.core;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.Service;

/**
 * A registry whose subclasses add their own services in addDefaultServices, and which adds the
 * services named in STARTUP_SERVICES: a comma-separated list of Service class names, each made
 * with its no-argument constructor.
 */
public abstract class DefaultServicesRegistry extends ServiceRegistry {
	private static final String CLASSNAME = DefaultServicesRegistry.class.getName();
	private static final String STARTUP_SERVICES = "STARTUP_SERVICES";

	public void addDefaultServices() {
	}

	public void addConfigurableServices() {
		String configuredServices = PropertyFile.getInstance().getProperty(STARTUP_SERVICES);
		if (configuredServices == null || configuredServices.trim().length() == 0) {
			Log.notice(CLASSNAME, "addConfigurableServices", "STARTUP_SERVICES not configured.");
			return;
		}
		for (String serviceName : configuredServices.split(",")) {
			serviceName = serviceName.trim();
			try {
				Class<?> serviceClass = Class.forName(serviceName);
				if (Service.class.isAssignableFrom(serviceClass)) {
					addService((Service) serviceClass.getDeclaredConstructor().newInstance());
				} else {
					Log.info(CLASSNAME, "addConfigurableServices", "Not a Service class: " + serviceName + ", ignoring.");
				}
			} catch (Exception e) {
				Log.error(CLASSNAME, "addConfigurableServices", "Error adding configured service " + serviceName + ".", e);
			}
		}
	}
}
