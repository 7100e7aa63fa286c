// Stand-in for Aliyun ONS in tests: an Apache RocketMQ name server and broker (Maven Central,
// org.apache.rocketmq 4.9.7) started in this process on loopback, and a plain producer to send
// tagged messages. ons-client talks to it through the setting ons (its NAMESRV_ADDR).
//
// Stand-alone: mvn -q test-compile exec:java@ons [-DonsPort=9876] [-DonsBrokerPort=10911], then each
// line typed as <tag> <json body> is sent on topic pangu.
package stubs.ons;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class OnsBroker {

    /** the name server address, host:port, for the setting ons */
    public final String address;

    private final DefaultMQProducer producer = new DefaultMQProducer("zen-stub-producer");

    /**
     * Starts the name server and a broker holding the given topic (one queue, so messages keep
     * their order) in a temp folder, on the given ports (0: free ones).
     */
    public OnsBroker(String topic, int namesrvPort, int brokerPort) throws Exception {
        // the broker's registration carries its topics only with a current protocol version
        System.setProperty("rocketmq.remoting.version", Integer.toString(MQVersion.CURRENT_VERSION));
        Path dir = Files.createTempDirectory("ons");
        // the clients keep their offsets and logs in the temp folder, not in the home folder
        System.setProperty("rocketmq.client.localOffsetStoreDir", dir.resolve("offsets").toString());
        System.setProperty("ons.client.logRoot", dir.resolve("logs").toString());
        System.setProperty("rocketmq.client.logRoot", dir.resolve("logs").toString());
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(dir + "/kv.json");
        namesrvConfig.setConfigStorePath(dir + "/namesrv.properties");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort > 0 ? namesrvPort : freePort(0));
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        address = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(address);
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        NettyServerConfig brokerNetty = new NettyServerConfig();
        // the broker also listens on port - 2 (fast port) and port + 1 (HA)
        int port = brokerPort > 0 ? brokerPort : freePort(0);
        while (brokerPort == 0 && (freePort(port - 2) == 0 || freePort(port + 1) == 0)) port = freePort(0);
        brokerNetty.setListenPort(port);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(dir + "/store");
        store.setStorePathCommitLog(dir + "/store/commitlog");
        store.setHaListenPort(port + 1);
        store.setMappedFileSizeCommitLog(1 << 20);
        store.setMappedFileSizeConsumeQueue(6000);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        broker.initialize();
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 1, 1, 6));
        broker.start();

        producer.setNamesrvAddr(address);
        producer.start();
    }

    public static void main(String[] args) throws Exception {
        OnsBroker broker = new OnsBroker("pangu", Integer.getInteger("onsPort", 9876), Integer.getInteger("onsBrokerPort", 10911));
        System.out.println("ONS stand-in: set ons=" + broker.address + "; each line <tag> <json body> is sent on topic pangu");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] message = line.trim().split("\\s+", 2);
            if (message.length < 2) continue;
            broker.send("pangu", message[0], message[1]);
            System.out.println("sent to " + message[0]);
        }
        Thread.currentThread().join();
    }

    /**
     * Sends a message with the tag and body; the route of the topic may take a moment to reach
     * the name server, so the first sends are retried.
     */
    public void send(String topic, String tag, String body) throws Exception {
        Message message = new Message(topic, tag, body.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; ; i++) {
            try {
                producer.send(message);
                return;
            } catch (Exception e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** the given port when it is free (0: any free port), or 0 when it is taken */
    private static int freePort(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 0;
        }
    }
}
