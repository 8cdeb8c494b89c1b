/*
 * Loads one Properties set into the PropertyFile singleton and checks its getters: missing or
 * blank keys give the caller's default, values are trimmed, comma lists are split and trimmed, and
 * paths are built under ROOT. Calling init again with empty Properties replaces the earlier
 * values, so later getters fall back to defaults.
 */
package com.brirador.utils.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class PropertyFileTest {
	@Test
	public void missingOrBlankKeysGiveTheDefaultAndSetOnesTheirValue() {
		Properties props = new Properties();
		props.setProperty("ROOT", "/srv/app");
		props.setProperty("BasketServer_PORT2", " ");
		props.setProperty("BasketServer_SHUTDOWN_PORT", " 7790 ");
		props.setProperty("BasketServer_HOST", "hostA, hostB");
		props.setProperty("BasketServer_PORT", "2150,2250");
		props.setProperty("HA", "ON");
		props.setProperty("DISABLE_MESSAGE_PUBLISH", "6, J");
		PropertyFile propertyFile = PropertyFile.getInstance();
		propertyFile.init(props);

		// BasketServer_PORT2 is a single space, so it counts as unset and 2151 comes back; " 7790
		// " is trimmed and wins over the default 7777.
		assertEquals(2151, propertyFile.getBasketServerPort2(2151));
		assertEquals(7790, propertyFile.getBasketServerShutdownPort(7777));
		assertEquals(300000L, propertyFile.getBasketServerJMSClientTimeOut(300000));
		assertTrue(propertyFile.getBoolean("DELAY_COMMITS", true));
		assertEquals("def", propertyFile.getProperty("Faceless_Telnet_Timeout", "def"));
		assertNull(propertyFile.getProperty("Telnet_Port"));
		assertArrayEquals(new String[] {"hostA", "hostB"}, propertyFile.getBasketServerHosts());
		assertArrayEquals(new int[] {2150, 2250}, propertyFile.getBasketServerPorts());
		assertTrue(propertyFile.isHA());
		assertTrue(propertyFile.isMessagePublishDisabled("J"));
		assertFalse(propertyFile.isMessagePublishDisabled("8"));
		assertTrue(propertyFile.isJMSCachePublishingModel_NONE());
		// Built from ROOT as ROOT/data/logs/basketserver with the platform's separator.
		assertEquals("/srv/app" + File.separator + "data" + File.separator + "logs" + File.separator + "basketserver",
				propertyFile.getBasketServerLogDir());
		propertyFile.init(new Properties());
		assertEquals("C:/PTS", propertyFile.getRootDir("C:/PTS"));
		// With no BasketServer_HOST the host list falls back to localhost.
		assertEquals("localhost", propertyFile.getBasketServerHosts()[0]);
	}
}
