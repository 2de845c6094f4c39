/*
 * Loads config.properties once into a shared Properties object and serves typed lookups from it.
 */
package com.obnetix.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * @Description 对config.properties进行加载
 */
public class RealtimeCountConfigurations {
    private static Properties propCommon;
    static {
        propCommon = new Properties();
        try {
            propCommon.load(new FileInputStream(new File("./config.properties")));
        } catch (Exception e) {
            propCommon = null;
            System.out.println("Hosutil start error. Please try again or contact the hosutil administrator.");
        }
    }

    public static String getStringProperty(Integer type, String key) {
        // Only type 0 reads the loaded properties; any other type returns null without a lookup.
        if (type == 0) {
            return propCommon.getProperty(key);
        } else {
            return null;
        }
    }

    public static Integer getIntProperty(Integer type, String key) {
        if (type == 0) {
            return Integer.parseInt(propCommon.getProperty(key));
        } else {
            return null;
        }
    }

    public static Long getLongProperty(Integer type, String key) {
        if (type == 0) {
            return Long.parseLong(propCommon.getProperty(key));
        } else {
            return null;
        }
    }

    public static Boolean getBooleanProperty(Integer type, String key) {
        if (type == 0) {
            // Gives true only when the value, lower-cased and trimmed, equals "true"; any other
            // value gives false.
            return propCommon.getProperty(key).toLowerCase().trim().equals("true");
        } else {
            return null;
        }
    }
}
