/*
 * In each test, settings() replaces the startup keys and the test starts one registry. It then
 * reads the single log file under the temporary folder to see which services logged "Started
 * service: ". RecordingService writes its start and stop into a shared list, which shows whether
 * the registry built and ran it.
 */
package com.aldavio.services.faceless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;
import com.aldavio.library.util.AbstractService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The faceless client's and the strategy server's service registries, started and stopped as
 * FacelessClient does, with the services named in their own setting.
 */
public class ClientServiceRegistriesTest {
	/**
	 * This list is static because the registry makes RecordingService itself, and the test can
	 * reach the list only through the class. settings() clears it at the start of each test.
	 */
	private static final List<String> events = new ArrayList<String>();

	public static class RecordingService extends AbstractService {
		public RecordingService() {
			// RECORDING is the name the asserts look for in the log.
			super("RECORDING", "records its start and stop", "Automatic");
		}

		public void start() {
			events.add("start");
		}

		public void stop() {
			events.add("stop");
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void logToFile() {
		// Each test logs into its own temporary folder, because log() expects exactly one file
		// under data/logs.
		Log.proplessInit(folder.getRoot().getPath(), 3, false);
	}

	@After
	public void closeLog() {
		Log.shutdown();
	}

	@Test
	public void facelessRegistryStartsItsServicesAndTheConfiguredOneAndLeavesOutANonService() throws Exception {
		// String is not a service, so of the two configured classes only RecordingService starts,
		// giving one "start".
		settings("FACELESS_STARTUP_SERVICES", RecordingService.class.getName() + "," + String.class.getName(),
				"STRATEGY_STARTUP_SERVICES", "");
		FacelessClientServiceRegistry.getInstance().start();
		assertEquals("[start]", events.toString());
		String log = log();
		assertStarted(log, "SYSTEMSTATISTICSMANAGERSERVICE", "GENERALIZED_LOGGER_SERVICE", "ALGO_SCHEDULER_SERVICE", "RECORDING");
		// Splitting on the marker gives one piece more than it has matches. Four starts means the
		// three built-in services plus RECORDING, with nothing for String.
		assertEquals(4, log.split("Started service: ").length - 1);

		FacelessClientServiceRegistry.getInstance().stop();
		assertEquals("[start, stop]", events.toString());
	}

	@Test
	public void strategyRegistryStartsOnlyTheServicesOfItsOwnSetting() throws Exception {
		settings("FACELESS_STARTUP_SERVICES", RecordingService.class.getName(), "STRATEGY_STARTUP_SERVICES", "");
		StrategyServerServiceRegistry.getInstance().start();
		String log = log();
		assertStarted(log, "SYSTEMSTATISTICSMANAGERSERVICE", "GENERALIZED_LOGGER_SERVICE", "ALGO_SCHEDULER_SERVICE");
		// RECORDING is named only in FACELESS_STARTUP_SERVICES, which the strategy registry does
		// not read.
		assertFalse(log.contains("Started service: RECORDING"));
		assertTrue(events.isEmpty());
		StrategyServerServiceRegistry.getInstance().stop();
	}

	private static void settings(String... keysAndValues) {
		events.clear();
		Properties properties = new Properties();
		// Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		PropertyFile.getInstance().init(properties);
	}

	private String log() throws Exception {
		File[] files = new File(folder.getRoot(), "data/logs").listFiles();
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
	}

	private static void assertStarted(String log, String... services) {
		for (String service : services) {
			assertTrue(service + " started", log.contains("Started service: " + service));
		}
	}
}
