/*
 * Runs as a named service under AbstractService; starting and stopping only log, the start naming
 * the deployment folder from DeploymentPreferences.
 */
package com.aldavio.deployment.service;

import com.brirador.utils.Log;
import com.aldavio.deployment.utils.DeploymentPreferences;
import com.aldavio.library.util.AbstractService;

/**
 * The basket server's deployment registry, started when the deployment manager is supported.
 */
public class DeploymentRegistryService extends AbstractService {
	private static final String CLASSNAME = DeploymentRegistryService.class.getName();
	public static final String SERVICE_NAME = "DEPLOYMENT_REGISTRY_SERVICE";

	public DeploymentRegistryService() {
		// Passes the service name, a display name and "Automatic" to AbstractService.
		super(SERVICE_NAME, "Deployment registry", "Automatic");
	}

	public void start() throws Exception {
		Log.notice(CLASSNAME, "start", "Deployment registry started on " + DeploymentPreferences.getDeploymentDir() + ".");
	}

	public void stop() throws Exception {
		Log.notice(CLASSNAME, "stop", "Deployment registry stopped.");
	}
}
