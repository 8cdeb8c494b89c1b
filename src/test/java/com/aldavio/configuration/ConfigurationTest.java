/*
 * Tests the configuration manager and the settings utility against an in-memory H2 database built
 * once from the project's schema, holding two users. The first test saves a config, checks that
 * only listeners of its path hear of it, and checks that its children, a mapping grid among them,
 * read back unchanged. The second checks the save, rename and delete events in order, and checks
 * that a failed rename raises SQLException with no event. The third checks that settings are kept
 * apart by scope, type and name, and that the last save wins. All three tests share the one
 * database.
 */
package com.aldavio.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brirador.utils.properties.ConfigUtilFactory;
import com.brirador.utils.properties.IConfigUtil;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.ui.editor.mapping.data.GridData;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.io.RegistrySource;
import com.aldavio.services.server.ServerSideConfigManagerService;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
	 * later connections still find the schema and rows. MODE=Oracle makes H2 accept Oracle syntax.
	 */
	private static final String URL = "jdbc:h2:mem:configuration;MODE=Oracle;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void createDatabase() throws Exception {
		Connection conn = DriverManager.getConnection(URL, "sa", "sa");
		try {
			RunScript.execute(conn, new FileReader("src/main/resources/db/schema.sql"));
			// Exactly two users are stored; the last test expects getUserIDs to return two.
			conn.createStatement().execute("INSERT INTO USERS (USERID, APPPASSWORD) VALUES ('tm', 'x'), ('admin', 'y')");
		} finally {
			conn.close();
		}
		// These system properties point the code under test at the same database.
		System.setProperty("DB_URL", URL);
		System.setProperty("DB_User", "sa");
		System.setProperty("DB_Password", "sa");
	}

	/** Records the events it hears. */
	static class Recorder extends ConfigListenerAdapter {
		private static final long serialVersionUID = 1L;
		/**
		 * Events are kept in the order they are heard, and the tests pick them by position.
		 */
		final List<ConfigEvent> events = new ArrayList<ConfigEvent>();

		public void configSaved(SaveConfigEvent event) {
			events.add(event);
		}

		public void configDeleted(DeleteConfigEvent event) {
			events.add(event);
		}

		public void configRenamed(RenameConfigEvent event) {
			events.add(event);
		}
	}

	@Test
	public void savedConfigurationIsStoredAndItsListenerHearsOfIt() throws Exception {
		// The next line looks the manager up in the registry under CONFIG_MANAGER, so the service
		// must be started first.
		new ServerSideConfigManagerService().start();
		IConfigManager manager = (IConfigManager) RegistrySource.getRegistry().get("CONFIG_MANAGER");
		Recorder filterListener = new Recorder();
		Recorder destinationListener = new Recorder();
		manager.addConfigListener("/Global Filter", filterListener);
		manager.addConfigListener("/Destination", destinationListener);

		Config filter = new Config("/Global Filter", "default");
		filter.addChild("Filter Implementation", "Group Filtering");
		GridData grid = new GridData();
		grid.getRows().add(new GridData.Row(Collections.<String, Object>singletonMap("IncomingValue", "ACME")));
		filter.addChild("Data Mapping", new MappingData(grid));
		// One save of a /Global Filter config must give its listener exactly one event and the
		// /Destination listener none.
		manager.saveConfigs(Collections.singleton(filter));

		assertEquals(1, filterListener.events.size());
		assertEquals(Collections.singleton(filter), ((SaveConfigEvent) filterListener.events.get(0)).getConfigs());
		assertTrue("a listener of another path heard the save", destinationListener.events.isEmpty());

		Set<Config> loaded = manager.loadConfigs("/Global Filter");
		assertEquals(1, loaded.size());
		Config stored = loaded.iterator().next();
		assertEquals("Group Filtering", stored.getChild("Filter Implementation").getStringValue());
		// The mapping grid must survive storage: the first row's IncomingValue reads back as ACME.
		assertEquals("ACME", ((MappingData) stored.getChild("Data Mapping").getValue()).getGridData().getRows().get(0).getColumnValue("IncomingValue"));
	}

	@Test
	public void renamedAndDeletedConfigurationsAreToldWithTheirPaths() throws Exception {
		// This listener hears every path, so its events are expected as save (0), rename (1),
		// delete (2).
		IConfigManager manager = ConfigManagerFactory.getInstance().getConfigManager();
		Recorder listener = new Recorder();
		manager.addConfigListener(listener);
		Config destination = new Config("/Destination", "NYSE");
		destination.addChild("Reload Translator", Boolean.TRUE);
		manager.saveConfigs(Collections.singleton(destination));

		ConfigPath oldPath = new ConfigPath("/Destination", "NYSE");
		ConfigPath newPath = new ConfigPath("/Destination", "ARCA");
		manager.renameConfig(oldPath, newPath);
		RenameConfigEvent rename = (RenameConfigEvent) listener.events.get(1);
		assertEquals(oldPath, rename.getOldPath());
		assertEquals(newPath, rename.getNewPath());
		Config renamed = manager.loadConfigs("/Destination").iterator().next();
		assertEquals("ARCA", renamed.getId());
		assertTrue(renamed.getChild("Reload Translator").getBooleanValue());

		// Renaming the old path a second time must raise SQLException and add no event, leaving
		// the count at two.
		try {
			manager.renameConfig(oldPath, newPath);
			fail("renamed a configuration that is no longer there");
		} catch (SQLException e) {
			assertEquals(2, listener.events.size());
		}

		// After the delete, /Destination must hold nothing, so no other test may leave a config
		// under that path.
		manager.deleteConfigs(Collections.singleton(newPath));
		assertEquals(Collections.singleton(newPath), ((DeleteConfigEvent) listener.events.get(2)).getConfigPaths());
		assertTrue(manager.loadConfigs("/Destination").isEmpty());
	}

	@Test
	public void settingsAreKeptByScopeTypeAndName() throws Exception {
		IConfigUtil configUtil = ConfigUtilFactory.getInstance();
		try {
			// Before any save, loading fails with SQLException and exactly the message "No
			// configuration found".
			configUtil.loadObject("GLOBAL", "KillSwitch", "CurrentStatus");
			fail("a setting never saved was found");
		} catch (SQLException e) {
			assertEquals("No configuration found", e.getMessage());
		}
		configUtil.saveObject("GLOBAL", "KillSwitch", "CurrentStatus", Boolean.FALSE);
		// The second GLOBAL save replaces the first. The server scope is kept apart, so GLOBAL
		// reads back TRUE.
		configUtil.saveObject("GLOBAL", "KillSwitch", "CurrentStatus", Boolean.TRUE);
		configUtil.saveObject("server", "KillSwitch", "CurrentStatus", "other scope");
		assertEquals(Boolean.TRUE, configUtil.loadObject("GLOBAL", "KillSwitch", "CurrentStatus"));
		assertEquals(2, ConfigUtilFactory.getDefaultInstance().getUserIDs().length);
	}
}
