package com.brirador.utils.jms;

import com.brirador.utils.StringUtils;

/**
 * Brings the JNDI settings of the property file to the application server's remote naming: its
 * factory and remote://host:4447 provider URLs. Settings written for the older naming service
 * (JNP: its factory, jnp://host:1099 or a bare host) are converted; others are kept.
 */
public class JMSJNDIPropertiesUtil {

    private static final String REMOTE_NAMING_FACTORY = "org.jboss.naming.remote.client.InitialContextFactory";
    private static final String REMOTE_SCHEME = "remote://";
    private static final int REMOTE_PORT = 4447;

    private static final String JNP_NAMING_FACTORY = "org.jnp.interfaces.NamingContextFactory";
    private static final String JNP_SCHEME = "jnp://";
    private static final String SCHEME_SEPARATOR = "://";

    /**
     * A missing factory or the JNP one gives the remote naming factory.
     */
    public static String convertNamingFactoryInitial(String namingFactoryInitial) {
        if (StringUtils.isNullOrWhitespace(namingFactoryInitial) || JNP_NAMING_FACTORY.equals(namingFactoryInitial.trim())) {
            return REMOTE_NAMING_FACTORY;
        }
        return namingFactoryInitial.trim();
    }

    /**
     * Each address of a comma list: jnp://host[:port] and host[:port] become remote://host:4447
     * (the JNP port is not the remote naming port); remote:// and other URLs stay. Null or blank
     * gives null.
     */
    public static String convertNamingProviderURL(String namingProviderURL) {
        if (StringUtils.isNullOrWhitespace(namingProviderURL)) {
            return null;
        }
        StringBuilder converted = new StringBuilder();
        for (String address : namingProviderURL.split(",")) {
            address = address.trim();
            if (converted.length() > 0) {
                converted.append(',');
            }
            if (address.startsWith(JNP_SCHEME) || !address.contains(SCHEME_SEPARATOR)) {
                converted.append(REMOTE_SCHEME).append(extractIpFromNamingProviderURL(address)).append(':').append(REMOTE_PORT);
            } else {
                converted.append(address);
            }
        }
        return converted.toString();
    }

    /**
     * The host of the first address: "remote://10.1.2.3:4447,remote://10.1.2.4:4447" gives
     * "10.1.2.3", "localhost" gives "localhost".
     */
    public static String extractIpFromNamingProviderURL(String namingProviderURL) {
        if (namingProviderURL == null) {
            return null;
        }
        String address = namingProviderURL.split(",")[0].trim();
        int scheme = address.indexOf(SCHEME_SEPARATOR);
        if (scheme >= 0) {
            address = address.substring(scheme + SCHEME_SEPARATOR.length());
        }
        int end = address.indexOf('/');
        if (end >= 0) {
            address = address.substring(0, end);
        }
        int port = address.indexOf(':');
        return port < 0 ? address : address.substring(0, port);
    }
}
