/*
 * Reads one bundled sample file chosen on the command line, splits it into fixed-size parts,
 * encodes each part as a MessagePack map and publishes the parts to a Kafka topic, then publishes
 * 50000 further single-part text files. main checks the arguments and loads the resource.
 * createChunks turns the bytes into an ordered list of encoded records that ends with a
 * zero-length marker record. sendChunks sends that list under one key. Each send method builds its
 * own producer from KafkaProducerPropertiesUtil and the topic in RealtimeCountConfig.
 */
package com.obnetix.util;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.obnetix.util.Utils.KafkaProducerPropertiesUtil;
import com.obnetix.util.config.RealtimeCountConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

public class FileChunkUtil {
    public static void main(String[] args) throws Exception {

        // Arguments are positional and must be exactly "-n <uuid> --file_type <type>" in that
        // order; anything after the fourth argument is ignored.
        if (args.length < 4) {
            System.out.println("Usage: java -jar file-chunk-util -n [uuid] --file_type [html, pcapng, eml, txt]");
            return;
        }

        String option = args[0];
        if (!"-n".equals(option)) {
            System.out.println("Invalid option");
            return;
        }

        String uuid = args[1];
        String fileOption = args[2];
        if (!fileOption.equals("--file_type")) {
            System.out.println("Invalid file option");
            return;
        }
        String fileType = args[3];
        if (!StrUtil.equalsAny(fileType, "html", "pcapng", "eml", "txt")) {
            System.out.println("Invalid file type");
            return;
        }

        ArrayList<byte[]> chunks = new ArrayList<>();
        // Each type maps to a classpath resource named test.<type> and to its own part length in
        // bytes: eml 200, txt 1000, html 5000 and pcapng 10000.
        switch (fileType) {
            case "eml":
                InputStream eml = FileChunkUtil.class.getClassLoader().getResourceAsStream("test.eml");
                byte[] emlBytes = IoUtil.readBytes(eml);
                chunks.addAll(createChunks(emlBytes, uuid, fileType, 200));
                break;
            case "html":
                InputStream html = FileChunkUtil.class.getClassLoader().getResourceAsStream("test.html");
                byte[] htmlBytes = IoUtil.readBytes(html);
                chunks.addAll(createChunks(htmlBytes, uuid, fileType, 5000));
                break;
            case "pcapng":
                InputStream pcapng = FileChunkUtil.class.getClassLoader().getResourceAsStream("test.pcapng");
                byte[] pcapngBytes = IoUtil.readBytes(pcapng);
                // The first 48 bytes of the pcapng resource are dropped before chunking, so the
                // offsets in its records count from that point.
                chunks.addAll(createChunks(ArrayUtil.sub(pcapngBytes, 48, pcapngBytes.length), uuid, fileType, 10000));
                break;
            case "txt":
                InputStream txt = FileChunkUtil.class.getClassLoader().getResourceAsStream("test.txt");
                byte[] txtBytes = IoUtil.readBytes(txt);
                chunks.addAll(createChunks(txtBytes, uuid, fileType, 1000));
                break;
        }

        // The requested file is sent in full and flushed before the bulk text files start.
        sendChunks(chunks,uuid);

        sendOtherChunks();
    }

    /**
     * 发送数据
     *
     * @param chunks 数据源
     * @param uuid   数据key
     */
    private static void sendChunks(ArrayList<byte[]> chunks, String uuid) {
        Properties properties = KafkaProducerPropertiesUtil.getInstance();
        String topic = RealtimeCountConfig.KAFKA_TOPIC;
        Producer<byte[], byte[]> kafkaProducer = new KafkaProducer<>(properties);
        for (byte[] chunk : chunks) {
            // Every record carries the uuid bytes as its key, so with the default partitioner all
            // parts of one file land on one partition in send order.
            ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topic, uuid.getBytes(), chunk);
            kafkaProducer.send(record);
        }
        // send only queues the record; flush blocks until every queued record has completed.
        kafkaProducer.flush();
    }

    /**
     * 按partLength切分文件并序列化为msgpack分片，最后追加一个lastChunkFlag为1的结束分片
     */
    private static ArrayList<byte[]> createChunks(byte[] fileBytes, String uuid, String fileType, int partLength) throws Exception {
        ArrayList<byte[]> bytes = new ArrayList<>();
        int offset = 0;
        // i only sets the number of passes, which is the length divided by partLength and rounded
        // up. offset advances by the real size of each slice, which ArrayUtil.sub cuts short at
        // the array end. For 450 bytes with partLength 200, the parts are 0-200, 200-400 and
        // 400-450 (length 50). An empty array yields no data parts, only the end marker.
        for (int i = 0; i < fileBytes.length; i += partLength) {
            byte[] data = ArrayUtil.sub(fileBytes, offset, offset + partLength);
            MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
            // The header count must equal the pairs written below: eight here, and seven in the
            // end marker, which has no chunk entry.
            packer.packMapHeader(8);
            packer.packString("uuid").packString(uuid);
            packer.packString("fileType").packString(fileType);
            packer.packString("combineMode").packString("seek");
            packer.packString("offset").packLong(offset);
            packer.packString("length").packLong(data.length);
            // The bytes follow a MessagePack str header rather than a bin header, so readers
            // receive them as a raw string value.
            packer.packString("chunk").packRawStringHeader(data.length).addPayload(data);
            packer.packString("lastChunkFlag").packInt(0);
            // Milliseconds times 1000 gives a timestamp in microsecond units.
            packer.packString("timestamp").packLong(System.currentTimeMillis() * 1000);
            offset = offset + data.length;
            byte[] serializeData = packer.toByteArray();
            packer.close();
            bytes.add(serializeData);
        }

        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        packer.packMapHeader(7);
        packer.packString("uuid").packString(uuid);
        packer.packString("fileType").packString(fileType);
        packer.packString("combineMode").packString("seek");
        // The end marker's offset equals the total number of bytes sent, 450 in the example above,
        // with length 0 and lastChunkFlag 1.
        packer.packString("offset").packLong(offset);
        packer.packString("length").packLong(0);
        packer.packString("lastChunkFlag").packInt(1);
        packer.packString("timestamp").packLong(System.currentTimeMillis() * 1000);
        byte[] serializeData = packer.toByteArray();
        packer.close();

        bytes.add(serializeData);

        return bytes;
    }


    /**
     * 发送50000个内容随机、只有单个分片的txt文件
     */
    private static void sendOtherChunks() throws IOException {
        Properties properties = KafkaProducerPropertiesUtil.getInstance();
        String topic = RealtimeCountConfig.KAFKA_TOPIC;
        Producer<byte[], byte[]> kafkaProducer = new KafkaProducer<>(properties);

        // One random 1500-character string is built once and reused as the payload of all 50000
        // records.
        byte[] data = RandomUtil.randomString(1500).getBytes();

        for (int i = 1; i <= 50000; i++) {
            // Keys run from aaaaaaaaaa1 to aaaaaaaaaa50000, so each record stands for a separate
            // file.
            String uuid = "aaaaaaaaaa" + i;
            MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
            packer.packMapHeader(8);
            packer.packString("uuid").packString(uuid);
            packer.packString("fileType").packString("txt");
            packer.packString("combineMode").packString("seek");
            packer.packString("offset").packLong(0);
            packer.packString("length").packLong(data.length);
            packer.packString("chunk").packRawStringHeader(data.length).addPayload(data);
            // Each record is both the first and the last part (offset 0, full length,
            // lastChunkFlag 1), so no separate end marker is sent.
            packer.packString("lastChunkFlag").packInt(1);
            packer.packString("timestamp").packLong(System.currentTimeMillis() * 1000);
            byte[] serializeData = packer.toByteArray();
            packer.close();

            ProducerRecord<byte[], byte[]> record = new ProducerRecord<>(topic, uuid.getBytes(), serializeData);
            kafkaProducer.send(record);
        }
        kafkaProducer.flush();

    }

}
