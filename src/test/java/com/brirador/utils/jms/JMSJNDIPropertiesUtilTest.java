package com.brirador.utils.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Naming settings written for the application server's older naming service, brought to its
 * remote naming.
 */
public class JMSJNDIPropertiesUtilTest {

    @Test
    public void olderNamingSettingsAreConverted() {
        assertEquals("remote://appserver1:4447,remote://appserver2:4447",
            JMSJNDIPropertiesUtil.convertNamingProviderURL("jnp://appserver1:1099, appserver2"));
        assertEquals("remote://appserver1:5447", JMSJNDIPropertiesUtil.convertNamingProviderURL("remote://appserver1:5447"));
        assertNull(JMSJNDIPropertiesUtil.convertNamingProviderURL(" "));
        assertEquals(JMSJNDIPropertiesUtil.REMOTE_NAMING_FACTORY,
            JMSJNDIPropertiesUtil.convertNamingFactoryInitial("org.jnp.interfaces.NamingContextFactory"));
        assertEquals("appserver1", JMSJNDIPropertiesUtil.extractIpFromNamingProviderURL("remote://appserver1:4447,remote://appserver2:4447"));
    }
}
