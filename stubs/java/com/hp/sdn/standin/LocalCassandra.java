// Stand-in for the Cassandra server beside the HP VAN SDN Controller: the real Cassandra, run in-process.
package com.hp.sdn.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.cassandra.service.EmbeddedCassandraService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts Cassandra in this JVM, with its data under target/cassandra, unless one answers on Thrift already.
 */
public final class LocalCassandra {

    private static final Logger LOG = LoggerFactory.getLogger(LocalCassandra.class);

    private static final int THRIFT_PORT = 9160;

    private static EmbeddedCassandraService cassandra;

    private LocalCassandra() {
    }

    public static synchronized void ensureRunning() {
        if (cassandra != null || answers()) {
            return;
        }
        LOG.info("Starting Cassandra in-process");
        System.setProperty("cassandra.config", LocalCassandra.class.getResource("/cassandra.yaml").toString());
        System.setProperty("cassandra-foreground", "true");
        cassandra = new EmbeddedCassandraService();
        try {
            cassandra.start();
        } catch (IOException e) {
            throw new IllegalStateException("Cassandra did not start", e);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), THRIFT_PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
