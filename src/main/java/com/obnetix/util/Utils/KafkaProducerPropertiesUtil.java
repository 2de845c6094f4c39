package com.obnetix.util.Utils;

import com.obnetix.util.config.RealtimeCountConfig;

import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * Kafka生产者配置，由config.properties中的kafka.*生成一次，之后共用
 */
public class KafkaProducerPropertiesUtil {
    private static final Properties properties = new Properties();
    static {
        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, RealtimeCountConfig.KAFKA_SERVER);
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        properties.put("security.protocol", "SASL_SSL");
        properties.put("ssl.truststore.type", "PEM");
        properties.put("ssl.truststore.location", RealtimeCountConfig.KAFKA_TRUSTSTORE);
        properties.put("sasl.mechanism", "PLAIN");
        properties.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                + RealtimeCountConfig.KAFKA_USER + "\" password=\"" + RealtimeCountConfig.KAFKA_PIN + "\";");
    }

    public static Properties getInstance() {
        return properties;
    }
}
