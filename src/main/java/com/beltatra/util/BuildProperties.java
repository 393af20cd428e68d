package com.beltatra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system's build properties, read from /system/build.prop.
 */
final class BuildProperties {
    private final Properties properties = new Properties();

    BuildProperties() throws IOException {
        InputStream in = new FileInputStream(new File("/system/build.prop"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    /** Null when the property is not set. */
    String getProperty(String name) {
        return properties.getProperty(name);
    }
}
