package com.aldavio.deployment.sync;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.deployment.utils.DeploymentPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A client's side of deployment. deploy() copies each file of the deployment folder to the same
 * path below ROOT where the local copy is missing or older; upload() copies back each deployed
 * file whose local copy is newer.
 */
public class ClientSideDeploymentManager {
	private static final String CLASSNAME = ClientSideDeploymentManager.class.getName();
	private static ClientSideDeploymentManager instance;

	private final File deploymentDir;
	private final File rootDir;

	private ClientSideDeploymentManager() {
		deploymentDir = DeploymentPreferences.getDeploymentDir();
		rootDir = new File(PropertyFile.getInstance().getRootDir());
	}

	public static synchronized void start() {
		instance = new ClientSideDeploymentManager();
	}

	public static synchronized void stop() {
		instance = null;
	}

	public static synchronized ClientSideDeploymentManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Deployment manager not started.");
		}
		return instance;
	}

	public void deploy() throws IOException {
		Log.notice(CLASSNAME, "deploy", "Deployed " + copyNewer(deploymentDir, rootDir, deploymentDir) + " file(s) from " + deploymentDir + ".");
	}

	public void upload() throws IOException {
		Log.notice(CLASSNAME, "upload", "Uploaded " + copyNewer(rootDir, deploymentDir, deploymentDir) + " file(s) to " + deploymentDir + ".");
	}

	/**
	 * Copies, for each file below the deployment folder, from under one root to under the other
	 * when the target is missing or older; answers how many files were copied.
	 */
	private int copyNewer(File fromRoot, File toRoot, File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		int copied = 0;
		for (File file : files) {
			if (file.isDirectory()) {
				copied += copyNewer(fromRoot, toRoot, file);
				continue;
			}
			String path = deploymentDir.toPath().relativize(file.toPath()).toString();
			File from = new File(fromRoot, path);
			File to = new File(toRoot, path);
			if (from.isFile() && (!to.exists() || to.lastModified() < from.lastModified())) {
				to.getParentFile().mkdirs();
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				copied++;
			}
		}
		return copied;
	}
}
