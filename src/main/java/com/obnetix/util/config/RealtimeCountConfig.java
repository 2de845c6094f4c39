/*
 * Exposes the Kafka connection settings as constants, each read once from config.properties when
 * the class is first loaded.
 */
package com.obnetix.util.config;

import java.io.Serializable;

/**
 * 将config.properties配置文件中的key 对应
 * 设置为一个类变量，可以通过*Config.key的方式进行调用
 */
public class RealtimeCountConfig implements Serializable {
    private static final long serialVersionUID = 1641809911536544588L;

    /**
     * All of these values use source type 0 and are null when a key is absent. They are not
     * re-read while the process runs.
     */
    public static final String KAFKA_SERVER = RealtimeCountConfigurations.getStringProperty(0, "kafka.server");
    public static final String KAFKA_TOPIC = RealtimeCountConfigurations.getStringProperty(0, "kafka.topic");
    public static final String KAFKA_USER = RealtimeCountConfigurations.getStringProperty(0, "kafka.user");
    public static final String KAFKA_PIN = RealtimeCountConfigurations.getStringProperty(0, "kafka.pin");
    public static final String KAFKA_TRUSTSTORE = RealtimeCountConfigurations.getStringProperty(0, "kafka.truststore");

}
