/*
 * Servlet context listener that runs at web-application startup. It loads environment.properties
 * from conf under the jboss.root.dir system property and imports the stored server preferences.
 * From those preferences it reads the JMS connection factory name and the external broker URL.
 * Only when the name differs from the default ConnectionFactory does it look up a matching
 * provider in providerMap and call init. Every failure is logged, not propagated, so startup goes
 * on.
 */
package com.brirador.utils.jms;

import com.brirador.utils.Log;
import com.brirador.utils.properties.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.IOUtils;

public class ExternalJMSProviderFactory implements ServletContextListener {

    /**
     * Keeps the built-in factory name unless the preferences give another.
     */
    String topicConnectionFactoryName = "ConnectionFactory";

    String brokerURL = null;

    // connection factory name -> provider
    private Map<String, ExternalJMSProvider> providerMap;

    public ExternalJMSProviderFactory() {
        providerMap = new HashMap<String, ExternalJMSProvider>();
        fetchProviders();
    }

    private void fetchProviders() {
    }

    public void contextInitialized(ServletContextEvent sce) {
    	FileInputStream fileInputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			ConfigUtil configUtil = ConfigUtil.getDefaultInstance();
			String rootDir = System.getProperty("jboss.root.dir");
			String environmentFilePath = rootDir + File.separator + "conf" + File.separator + "environment.properties";
			Properties properties = new Properties();
			fileInputStream = new FileInputStream(environmentFilePath);
			properties.load(fileInputStream);
			Preferences prefs = ConfigUtil.CONFIG_PREFERENCES;
			byte[] buffer = null;
			buffer = configUtil.loadBytes("server", "properties", "server");
            byteArrayInputStream = new ByteArrayInputStream(buffer);
            // Imports the stored XML bytes into the Java Preferences store before the keys below
            // are read.
            Preferences.importPreferences(byteArrayInputStream);

			if (prefs != null) {
				topicConnectionFactoryName = prefs.get("JMS_CONNECTION_FACTORY", "ConnectionFactory");
				brokerURL = prefs.get("EXTERNAL_JMS_PROVIDER_URL", null);
				// The comparison ignores case, so 'connectionfactory' also counts as the default
				// and skips binding.
				if (!topicConnectionFactoryName.equalsIgnoreCase("ConnectionFactory"))
					bindJMSEntities();			}
		} catch (IOException e) {
			// An IOException, such as a missing environment.properties, is logged here; every
			// other failure goes to the generic handler.
			Log.error(this.getClass().getName(), "contextInitialized", "Exception thrown while retrieving DB hostname...", e);
		}catch (Throwable e) {
			Log.error(this.getClass().getName(), "contextInitialized", "Exception thrown while initializing external JMS provider...", e);
		} finally {
			IOUtils.closeQuietly(fileInputStream);
			IOUtils.closeQuietly(byteArrayInputStream);
		}
    }

    public void contextDestroyed(ServletContextEvent sce) {
    }

    private void bindJMSEntities() throws Exception {
        // contextInitialized catches and logs both IllegalArgumentExceptions, so a missing URL or
        // an unknown factory name leaves no provider initialized.
        if (brokerURL == null)
            throw new IllegalArgumentException("Missing URL for JMS broker.");
        if (!providerMap.containsKey(topicConnectionFactoryName)) {
            throw new IllegalArgumentException("Unknown JMS connection factory: " + topicConnectionFactoryName);
        }
        ExternalJMSProvider provider = providerMap.get(topicConnectionFactoryName);
        provider.init();
    }

}
