/*
 * Tests FileChunkUtil.main end to end: argument errors printed to standard output, and the records
 * it sends to the topic named in RealtimeCountConfig for eml and pcapng input. Records are read
 * back with a consumer built from the shared producer properties. Each send test keys its file by
 * a fresh random UUID so its records can be picked out from anything else on the topic. Record
 * values are decoded as MessagePack maps with chunk, offset, length and lastChunkFlag entries.
 */
package com.obnetix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.IoUtil;

import com.obnetix.util.Utils.KafkaProducerPropertiesUtil;
import com.obnetix.util.config.RealtimeCountConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

/**
 * FileChunkUtil.main的参数检查，以及发送到kafka/start启动的broker
 */
@Timeout(300)
class FileChunkUtilTest {

    @Test
    void checksArguments() throws Exception {
        // Standard output is swapped for an autoflushing buffer and restored in finally, even if
        // main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            FileChunkUtil.main(new String[]{"-n", "u1", "--file_type"});
            FileChunkUtil.main(new String[]{"-u", "u1", "--file_type", "eml"});
            FileChunkUtil.main(new String[]{"-n", "u1", "--type", "eml"});
            FileChunkUtil.main(new String[]{"-n", "u1", "--file_type", "pdf"});
        } finally {
            System.setOut(out);
        }
        // One message per call, in call order: a missing value prints the usage line, -u gives
        // Invalid option, --type gives Invalid file option, and pdf gives Invalid file type; the
        // trailing empty string accounts for the final line separator.
        assertEquals(String.join(System.lineSeparator(),
                "Usage: java -jar file-chunk-util -n [uuid] --file_type [html, pcapng, eml, txt]",
                "Invalid option", "Invalid file option", "Invalid file type", ""), printed.toString());
    }

    @Test
    void sendsEmlPartsEndRecordAndBulkTxtFiles() throws Exception {
        byte[] eml = IoUtil.readBytes(getClass().getClassLoader().getResourceAsStream("test.eml"));
        String uuid = UUID.randomUUID().toString();
        List<ConsumerRecord<byte[], byte[]>> records = sendAndReadBack(uuid, "eml");

        List<Map<String, Value>> parts = recordsOf(records, uuid);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Every record but the last is a data chunk of at most 200 bytes that starts where the
        // previous one ended, so offsets run 0, n1, n1+n2 and so on.
        for (Map<String, Value> part : parts.subList(0, parts.size() - 1)) {
            byte[] chunk = part.get("chunk").asRawValue().asByteArray();
            assertTrue(chunk.length <= 200);
            assertEquals(joined.size(), part.get("offset").asIntegerValue().asLong());
            assertEquals(chunk.length, part.get("length").asIntegerValue().asLong());
            assertEquals(0, part.get("lastChunkFlag").asIntegerValue().asInt());
            joined.write(chunk);
        }
        assertArrayEquals(eml, joined.toByteArray());
        // The last record is an empty end marker with flag 1, length 0 and offset equal to the
        // file length.
        Map<String, Value> end = parts.get(parts.size() - 1);
        assertEquals(1, end.get("lastChunkFlag").asIntegerValue().asInt());
        assertEquals(0, end.get("length").asIntegerValue().asLong());
        assertEquals(eml.length, end.get("offset").asIntegerValue().asLong());

        // The same run also sends 50000 small files keyed aaaaaaaaaa1 to aaaaaaaaaa50000, each in
        // a single 1500-byte chunk with the last flag set.
        Set<String> expected = new HashSet<>();
        for (int i = 1; i <= 50000; i++) {
            expected.add("aaaaaaaaaa" + i);
        }
        Set<String> bulk = new HashSet<>();
        for (ConsumerRecord<byte[], byte[]> record : records) {
            String key = new String(record.key());
            if (expected.contains(key)) {
                // A false return from add means a key arrived twice; the key becomes the failure
                // message.
                assertTrue(bulk.add(key), key);
                Map<String, Value> file = unpack(record.value());
                assertEquals(1, file.get("lastChunkFlag").asIntegerValue().asInt());
                assertEquals(1500, file.get("chunk").asRawValue().asByteArray().length);
            }
        }
        // Set equality also proves that none of the 50000 keys is missing.
        assertEquals(expected, bulk);
    }

    @Test
    void sendsPcapngFromByte48() throws Exception {
        byte[] pcapng = IoUtil.readBytes(getClass().getClassLoader().getResourceAsStream("test.pcapng"));
        String uuid = UUID.randomUUID().toString();
        Map<String, Value> first = recordsOf(sendAndReadBack(uuid, "pcapng"), uuid).get(0);
        byte[] chunk = first.get("chunk").asRawValue().asByteArray();
        assertEquals(0, first.get("offset").asIntegerValue().asLong());
        // The first chunk reports offset 0 yet holds the file bytes from index 48, so offsets
        // count from that position rather than from the start of the file.
        assertArrayEquals(Arrays.copyOfRange(pcapng, 48, 48 + chunk.length), chunk);
    }

    /** 运行main，读回这次运行发送到topic的全部记录 */
    private static List<ConsumerRecord<byte[], byte[]>> sendAndReadBack(String uuid, String fileType) throws Exception {
        List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer =
                     new KafkaConsumer<>(KafkaProducerPropertiesUtil.getInstance(), new ByteArrayDeserializer(),
                             new ByteArrayDeserializer())) {
            // End offsets taken before main runs mark where this run's records begin; if the topic
            // does not exist yet, the map is empty and seeking falls back to 0.
            Map<TopicPartition, Long> startOffsets = consumer.endOffsets(partitionsOf(consumer));
            FileChunkUtil.main(new String[]{"-n", uuid, "--file_type", fileType});
            // Partitions are listed again after main because the first send may have created the
            // topic.
            List<TopicPartition> partitions = partitionsOf(consumer);
            consumer.assign(partitions);
            partitions.forEach(p -> consumer.seek(p, startOffsets.getOrDefault(p, 0L)));
            Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
            // Polls until each partition's position reaches the end offset read after the run; the
            // class-level 300-second timeout bounds a loop that never catches up.
            while (partitions.stream().anyMatch(p -> consumer.position(p) < endOffsets.get(p))) {
                consumer.poll(Duration.ofSeconds(1)).forEach(records::add);
            }
        }
        return records;
    }

    /** topic的分区，topic还不存在时为空（第一次发送时创建） */
    private static List<TopicPartition> partitionsOf(KafkaConsumer<byte[], byte[]> consumer) {
        List<TopicPartition> partitions = new ArrayList<>();
        consumer.partitionsFor(RealtimeCountConfig.KAFKA_TOPIC)
                .forEach(p -> partitions.add(new TopicPartition(p.topic(), p.partition())));
        return partitions;
    }

    /** 按发送顺序取出某个uuid的分片 */
    private static List<Map<String, Value>> recordsOf(List<ConsumerRecord<byte[], byte[]>> records, String uuid)
            throws IOException {
        // Order follows the consumed list, which is in offset order within each partition.
        List<Map<String, Value>> parts = new ArrayList<>();
        for (ConsumerRecord<byte[], byte[]> record : records) {
            if (uuid.equals(new String(record.key()))) {
                parts.add(unpack(record.value()));
            }
        }
        return parts;
    }

    private static Map<String, Value> unpack(byte[] bytes) throws IOException {
        Map<String, Value> map = new HashMap<>();
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(bytes)) {
            // Map keys are read as MessagePack strings; asStringValue throws on a non-string key.
            unpacker.unpackValue().asMapValue().map().forEach((k, v) -> map.put(k.asStringValue().asString(), v));
        }
        return map;
    }
}
