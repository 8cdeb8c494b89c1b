package com.aldavio.deployment.utils;

import com.brirador.utils.properties.PropertyFile;

import java.io.File;

/**
 * Deployment settings: DEPLOYMENT_MANAGER_SUPPORTED (false) turns the basket server's deployment
 * registry on; DEPLOYMENT_DIR (ROOT/deployment) is the folder, shared by the server and its
 * clients, that holds the deployed files under the paths they have below ROOT.
 */
public class DeploymentPreferences {
	public static boolean isDeploymentManagerSupported() {
		return PropertyFile.getInstance().getBoolean("DEPLOYMENT_MANAGER_SUPPORTED", false);
	}

	public static File getDeploymentDir() {
		PropertyFile propertyFile = PropertyFile.getInstance();
		return new File(propertyFile.getProperty("DEPLOYMENT_DIR", propertyFile.getRootDir() + File.separator + "deployment"));
	}
}
