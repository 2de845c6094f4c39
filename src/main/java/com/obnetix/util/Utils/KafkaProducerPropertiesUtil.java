/*
 * Builds one set of Kafka client properties when the class loads, from RealtimeCountConfig values:
 * broker address, byte-array key and value serializers, and SASL PLAIN over SSL with a PEM
 * truststore. getInstance returns that same object to every caller.
 */
package com.obnetix.util.Utils;

import com.obnetix.util.config.RealtimeCountConfig;

import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * Kafka生产者配置，由config.properties中的kafka.*生成一次，之后共用
 */
public class KafkaProducerPropertiesUtil {
    /**
     * Filled once in the static block and returned directly, so a change any caller makes to it is
     * seen by all later callers.
     */
    private static final Properties properties = new Properties();
    static {
        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, RealtimeCountConfig.KAFKA_SERVER);
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
        properties.put(SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG, "PEM");
        properties.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, RealtimeCountConfig.KAFKA_TRUSTSTORE);
        properties.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
        // The JAAS entry places the configured user and password inside double quotes, ending with
        // the required semicolon.
        properties.put(SaslConfigs.SASL_JAAS_CONFIG,
                "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                + RealtimeCountConfig.KAFKA_USER + "\" password=\"" + RealtimeCountConfig.KAFKA_PIN + "\";");
    }

    public static Properties getInstance() {
        return properties;
    }
}
