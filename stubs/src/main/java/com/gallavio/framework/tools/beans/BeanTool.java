// Stand-in for the maker's tools library (com.gallavio.framework.tools.beans).
package com.gallavio.framework.tools.beans;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Builds beans from java.beans.XMLDecoder files under a config directory.
 */
public class BeanTool {

    private final String configPath;

    private BeanTool(String configPath) {
        this.configPath = configPath;
    }

    public static BeanTool getBeanTool(String configPath) {
        return new BeanTool(configPath);
    }

    /**
     * A new bean read from configPath/file on every call.
     */
    public Object getNewBeanInstance(String file) throws BeanException {
        File beanFile = new File(configPath, file);
        try (InputStream in = new BufferedInputStream(new FileInputStream(beanFile));
             XMLDecoder decoder = new XMLDecoder(in, null, e -> {
                 throw new IllegalStateException(e);
             })) {
            return decoder.readObject();
        } catch (Exception e) {
            throw new BeanException("Unable to read the bean " + beanFile, e);
        }
    }
}
