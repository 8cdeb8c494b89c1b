/*
 * Checks that a plugin's class loader sees the jars in its folder, ROOT/lib/plugin.war/<folder>. A
 * reload event that adds second.jar and drops first.jar must change what the same Plugin's loader
 * sees, and it must reach the listener registered for that plugin. A later reload with the flag
 * true and no jar names brings first.jar back.
 */
package com.aldavio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brirador.utils.properties.PropertyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class PluginTest {
	/** Writes a jar holding one resource of the given name. */
	private static void writeJar(File jar, String resource) throws Exception {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		try {
			out.putNextEntry(new ZipEntry(resource));
			out.write(resource.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	@Test
	public void pluginJarsAreLoadedFromTheirFolderAndReloaded() throws Exception {
		File root = Files.createTempDirectory("plugin").toFile();
		// The last part of this path must match the folder name given to the Plugin.
		File folder = new File(root, "lib" + File.separator + "plugin.war" + File.separator + "validator");
		folder.mkdirs();
		writeJar(new File(folder, "first.jar"), "first.txt");
		// ROOT is set before addPlugin, because the loader must already see first.jar right after
		// the plugin is added.
		PropertyFile.getInstance().setProperty("ROOT", root.getPath());

		PluginManager manager = PluginManager.getInstance();
		manager.addPlugin(new Plugin("ValidatorPlugin", "validator"));
		Plugin plugin = manager.getPlugin("ValidatorPlugin");
		assertNotNull(plugin.getClassLoader().getResource("first.txt"));

		final List<PluginEvent> heard = new ArrayList<PluginEvent>();
		manager.addPluginEventListner("ValidatorPlugin", new PluginEventListener() {
			public void onPluginEvent(PluginEvent event) {
				heard.add(event);
			}
		});
		writeJar(new File(folder, "second.jar"), "second.txt");
		// As the asserts below show, the fourth argument names the jar to add and the fifth the
		// jar to drop.
		PluginReloadEvent reload = new PluginReloadEvent("ValidatorPlugin", Collections.singletonList("server"), false,
				Collections.singleton("second.jar"), Collections.singleton("first.jar"));
		manager.reloadPlugin(reload);

		assertNotNull(plugin.getClassLoader().getResource("second.txt"));
		assertNull(plugin.getClassLoader().getResource("first.txt"));
		assertEquals(Collections.singletonList(reload), heard);

		// first.jar is still in the folder, so this reload, given no jar names, makes it visible
		// again.
		manager.reloadPlugin(new PluginReloadEvent("ValidatorPlugin", Collections.singletonList("server"), true, null, null));
		assertNotNull(plugin.getClassLoader().getResource("first.txt"));
	}
}
