/*
 * When started, makes sure the deployment folder from DeploymentPreferences exists, creating it
 * with any missing parents, and logs its path. The single shared instance is reached through
 * getInstance.
 */
package com.aldavio.deployment.sync;

import com.brirador.utils.Log;
import com.aldavio.deployment.utils.DeploymentPreferences;

import java.io.File;

/**
 * The basket server's side of deployment: it makes the deployment folder its clients
 * synchronize with.
 */
public class ServerSideDeploymentManager {
	private static final String CLASSNAME = ServerSideDeploymentManager.class.getName();
	private static final ServerSideDeploymentManager INSTANCE = new ServerSideDeploymentManager();

	private ServerSideDeploymentManager() {
	}

	public static ServerSideDeploymentManager getInstance() {
		return INSTANCE;
	}

	public void start() throws Exception {
		File dir = DeploymentPreferences.getDeploymentDir();
		// An existing directory is kept as it is. If mkdirs fails, or the path names a plain file,
		// start throws instead of going on.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new Exception("Unable to create the deployment folder " + dir + ".");
		}
		Log.notice(CLASSNAME, "start", "Deployment folder: " + dir + ".");
	}
}
