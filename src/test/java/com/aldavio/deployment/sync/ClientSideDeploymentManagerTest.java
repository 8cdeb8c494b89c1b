package com.aldavio.deployment.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brirador.utils.properties.PropertyFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A faceless client's deployment, as FacelessClient runs it: deploy at log-in, upload at
 * shutdown, against the deployment folder the server made.
 */
public class ClientSideDeploymentManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void deployBringsNewerFilesAndUploadSendsBackLocalChanges() throws Exception {
		File root = folder.newFolder("root");
		File deployment = new File(folder.getRoot(), "deployment");
		Properties properties = new Properties();
		properties.setProperty("ROOT", root.getPath());
		properties.setProperty("DEPLOYMENT_DIR", deployment.getPath());
		PropertyFile.getInstance().init(properties);
		ServerSideDeploymentManager.getInstance().start();

		File deployed = write(new File(deployment, "algorithms/Algo.java"), "v1", 1000000000000L);
		File stale = write(new File(root, "lib/plugin.jar"), "old", 1000000000000L);
		write(new File(deployment, "lib/plugin.jar"), "new", 1100000000000L);
		write(new File(root, "conf/local.txt"), "mine", 1000000000000L);

		ClientSideDeploymentManager.start();
		ClientSideDeploymentManager.getInstance().deploy();
		assertEquals("v1", read(new File(root, "algorithms/Algo.java")));
		assertEquals("new", read(stale));

		write(new File(root, "algorithms/Algo.java"), "v2", 1200000000000L);
		ClientSideDeploymentManager.getInstance().upload();
		ClientSideDeploymentManager.stop();
		assertEquals("v2", read(deployed));
		assertEquals("new", read(new File(deployment, "lib/plugin.jar")));
		assertFalse("only deployed files are uploaded", new File(deployment, "conf/local.txt").exists());
	}

	private static File write(File file, String text, long modified) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		file.setLastModified(modified);
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
