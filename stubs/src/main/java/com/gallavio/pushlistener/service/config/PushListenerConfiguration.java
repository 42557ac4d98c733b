// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.service.config;

import com.gallavio.framework.tools.beans.BeanException;
import com.gallavio.framework.tools.beans.BeanTool;

/**
 * The framework's settings, the bean PushListener.xml in the config directory. The directory is
 * the system property pushlistener.config.dir, "config" when it is not set.
 */
public class PushListenerConfiguration {

    public static final String CONFIG_PATH_PROPERTY = "pushlistener.config.dir";
    public static final String CONFIG_FILE = "PushListener.xml";

    private static PushListenerConfiguration configuration;

    private String[] pluginBeanFiles = new String[0];
    private String registryTableName;
    private String scheduledTaskBeanFile;
    private long registryCheckPeriod = 60000;
    private int maxThreads = 10;
    private String jdbcUrl;
    private String jdbcUser;
    private String jdbcPassword;

    public static String getConfigPath() {
        return System.getProperty(CONFIG_PATH_PROPERTY, "config");
    }

    /**
     * The settings read once from the config directory.
     */
    public static synchronized PushListenerConfiguration getConfiguration() throws BeanException {
        if (configuration == null) {
            configuration = (PushListenerConfiguration) BeanTool.getBeanTool(getConfigPath())
                    .getNewBeanInstance(CONFIG_FILE);
        }
        return configuration;
    }

    public String[] getPluginBeanFiles() {
        return pluginBeanFiles;
    }

    public void setPluginBeanFiles(String[] pluginBeanFiles) {
        this.pluginBeanFiles = pluginBeanFiles;
    }

    public String getRegistryTableName() {
        return registryTableName;
    }

    public void setRegistryTableName(String registryTableName) {
        this.registryTableName = registryTableName;
    }

    public String getScheduledTaskBeanFile() {
        return scheduledTaskBeanFile;
    }

    public void setScheduledTaskBeanFile(String scheduledTaskBeanFile) {
        this.scheduledTaskBeanFile = scheduledTaskBeanFile;
    }

    public long getRegistryCheckPeriod() {
        return registryCheckPeriod;
    }

    public void setRegistryCheckPeriod(long registryCheckPeriod) {
        this.registryCheckPeriod = registryCheckPeriod;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getJdbcUser() {
        return jdbcUser;
    }

    public void setJdbcUser(String jdbcUser) {
        this.jdbcUser = jdbcUser;
    }

    public String getJdbcPassword() {
        return jdbcPassword;
    }

    public void setJdbcPassword(String jdbcPassword) {
        this.jdbcPassword = jdbcPassword;
    }
}
