/*
 * Starts the Open-Xchange listener as a standalone process. main configures log4j from log4j.xml
 * in the push listener configuration directory, then builds an OXListener and calls init and, only
 * if that succeeds, start. Either failure is logged, then shutdown runs and the process exits with
 * status -1. The service descriptor handed to the PushListener superclass carries a version read
 * once, at class load, from the packaged Maven pom.properties.
 */
package com.gallavio.oxlistener.service;

import com.gallavio.pushlistener.framework.ServiceDescriptor;
import com.gallavio.pushlistener.service.PushListener;
import com.gallavio.pushlistener.service.config.PushListenerConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class OXListener extends PushListener {

    private static final String POM_PROPERTIES_FILE = "META-INF/maven/gallavio/oxlistener/pom.properties";

    /**
     * Computed once when the class loads; it falls back to "unknown" so a missing or unreadable
     * resource never stops the class from loading.
     */
    private static final String VERSION = initVersion();

    private static final Logger log = Logger.getLogger("gallavio.oxlistener");

    public OXListener() {
        super(new ServiceDescriptor("Gallavio Open-Xchange Listener", VERSION, "com.gallavio.oxlistener:type=OXListener"));
    }

    public static void main(String[] args) {
        String configPath = PushListenerConfiguration.getConfigPath();
        // Configure log4j usage
        String log4jFile = configPath + File.separator + "log4j.xml";
        // configureAndWatch rereads log4j.xml when it changes, checking every 30000 ms (30
        // seconds), so log levels can be changed without a restart. It runs before the first log
        // call so that call already uses the file's settings.
        DOMConfigurator.configureAndWatch(log4jFile, 30000);

        if (log.isTraceEnabled()) {
            log.trace("Starting OXListener");
        }
        
        OXListener oxListener = new OXListener();
        try {
            oxListener.init();
        } catch (Exception ex) {
            log.error("Error initializing the OXListener", ex);
            // Shutdown runs before exiting so whatever init set up is released; System.exit does
            // not return, so start below is reached only after a successful init.
            oxListener.shutdown();
            System.exit(-1);
        }

        try {
            oxListener.start();
        } catch (Exception ex) {
            log.error("Error starting the OXListener", ex);
            oxListener.shutdown();
            System.exit(-1);
        }
    }

    private static String initVersion() {
        // Looked up through the system class loader. Any of three cases yields "unknown": no such
        // resource on the classpath, an IOException while reading, or a file without a version
        // key.
        try (InputStream resourceAsStream = ClassLoader.getSystemResourceAsStream(POM_PROPERTIES_FILE)) {
            Properties properties = new Properties();
            if (resourceAsStream == null) {
                return "unknown";
            }
            properties.load(resourceAsStream);
            return properties.getProperty("version", "unknown");
        } catch (IOException ex) {
            return "unknown";
        }
    }
}
