/*
 * Serves application settings through one shared instance, reading them from a config.properties
 * resource that sits on the classpath under this class's package folder. The first getProperty
 * call triggers the load, and later calls reuse the loaded set. If the resource cannot be read, a
 * fixed set of default values is used instead.
 */
package cz.ralsato.conftool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationProvider {

    /**
     * Created eagerly when the class loads, and the private constructor leaves this as the only
     * instance.
     */
    private static final ConfigurationProvider instance = new ConfigurationProvider();

    private static final String PROPERTIES_FILE_NAME = "config.properties";

    /**
     * Keys that callers pass to getProperty; the defaults below use the same keys.
     */
    public final static String PROP_TITLE = "title";
    public final static String PROP_ICON = "icon";
    public final static String PROP_BOTTOM_LOGO = "bottomLogo";
    public final static String PROP_VERSION = "version";
    public final static String PROP_SERIAL_PORT_ENABLED = "serialPortEnabled";
    public final static String PROP_TCP_CONNECTION_ENABLED = "tcpConnectionEnabled";
    public final static String PROP_MULTICAST_COMMUNICATION_ENABLED = "multicastCommunicationEnabled";

    /**
     * Stays null until the first lookup, and is never reset after that.
     */
    private Properties properties = null;

    private ConfigurationProvider() {
    }

    public static ConfigurationProvider getInstance() {
        return instance;
    }

    /**
     * Returns null for a key the loaded or default set lacks, because Properties.getProperty
     * returns null rather than throwing.
     */
    public String getProperty(String prop) {
        if (properties == null) {
            try {
                loadApplicationProperties();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            return properties.getProperty(prop);
        } catch (Exception ns) {
            System.out.println("Property " + prop + " not found in " + PROPERTIES_FILE_NAME + " file");
            return null;
        }
    }

    private void loadApplicationProperties() throws IOException {
        properties = new Properties();
        // The resource path is built from the package name, e.g.
        // cz/ralsato/conftool/config.properties.
        try (InputStream configStream = ConfigurationProvider.class.getClassLoader().
                getResourceAsStream(ConfigurationProvider.class.getPackage().getName().replace('.', '/') + "/" + PROPERTIES_FILE_NAME)) {
            properties.load(configStream);
        } catch (Exception ex) {
            // When the resource is missing, getResourceAsStream returns null and load throws a
            // NullPointerException, so that case also ends here and the defaults replace whatever
            // was partly read.
            setDefaultProperties();
        }
    }

    private void setDefaultProperties() {
        properties = new Properties();
        properties.setProperty(PROP_TITLE, "*Find");
        properties.setProperty(PROP_ICON, "*****.png");
        properties.setProperty(PROP_BOTTOM_LOGO, "*****_relief.png");
        properties.setProperty(PROP_VERSION, "1.1.0");
        properties.setProperty(PROP_SERIAL_PORT_ENABLED, "true");
        properties.setProperty(PROP_TCP_CONNECTION_ENABLED, "true");
        properties.setProperty(PROP_MULTICAST_COMMUNICATION_ENABLED, "true");
    }

}
