/*
 * Runs the Cassandra-backed configuration stores end to end against a Cassandra started
 * in-process, in a keyspace of its own. It checks that getting the first store creates the config
 * column family and that the caching factory gives back one store per name. It then checks that a
 * value bigger than one chunk round-trips through a plain and a .gz store, and looks at the raw
 * chunks. The later steps cover deletion, a serializer that fails partway, and metadata that
 * claims an extra chunk; each step relies on what the earlier ones stored.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Strings;
import com.hp.sdn.app.sentinel.concurrency.ExecutionContext;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.serializer.PropertiesSerializer;
import com.hp.sdn.app.sentinel.svcs.app.CassandraConfigStore;
import com.hp.sdn.app.sentinel.svcs.app.CassandraConfigStoreFactory;
import com.hp.sdn.app.sentinel.svcs.app.CassandraUtils;
import com.hp.sdn.app.sentinel.svcs.app.ConfigStoreFactory;
import com.hp.sdn.standin.LocalCassandra;
import com.hp.util.persistence.cassandra.entitymgr.ConnectionManager;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.recipes.storage.CassandraChunkedStorageProvider;
import com.netflix.astyanax.recipes.storage.ObjectMetadata;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Test;

public class CassandraConfigStoreTest {

    /**
     * The one execution context given to every store and factory here; it is shut down as the last
     * step of the test.
     */
    private final ExecutionContext es = new ExecutionContext("test");

    @Test
    public void storesConfigurationsInCassandra() throws Exception {
        LocalCassandra.ensureRunning();
        // Appending System.nanoTime gives each run a keyspace with no tables yet, which the
        // assertFalse below relies on; the property is cleared as soon as the keyspace is
        // obtained, so later code in this JVM does not see it.
        System.setProperty(ConnectionManager.KEYSPACE_PROPERTY, "cfgstore" + System.nanoTime());
        Keyspace ks = ConnectionManager.getKeySpace();
        System.clearProperty(ConnectionManager.KEYSPACE_PROPERTY);
        PropertiesSerializer ser = new PropertiesSerializer();
        assertFalse(CassandraUtils.columnFamilyExists(ks, CassandraConfigStore.SENTINEL_CONFIG_CF));

        // Getting this first store is what creates the column family, as the assertions on either
        // side of it show.
        AsyncConfigStore<PropertiesConfiguration> plain = new CassandraConfigStoreFactory(ks, es).getStore(ser, "a.properties");
        assertTrue(CassandraUtils.columnFamilyExists(ks, CassandraConfigStore.SENTINEL_CONFIG_CF));
        // The factory nested in DefaultApplicationContext keeps stores by name, so asking again
        // for the same name returns the same object.
        ConfigStoreFactory cached = new DefaultApplicationContext.CassandraConfigStoreFactory(ks, es);
        AsyncConfigStore<PropertiesConfiguration> gz = cached.getStore(ser, "b.properties.gz");
        assertSame(gz, cached.getStore(ser, "b.properties.gz"));

        // over several chunks
        String big = Strings.repeat("sentinel", 5000);
        // The value is 8 × 5000 = 40,000 characters, so each store has to split it into chunks on
        // save and join them again on load.
        for (AsyncConfigStore<PropertiesConfiguration> store : new AsyncConfigStore[] {plain, gz}) {
            PropertiesConfiguration props = new PropertiesConfiguration();
            props.setProperty("big", big);
            store.saveSync(props);
            assertEquals(big, store.loadSync().getString("big"));
        }
        // Reads the column family directly with Astyanax's chunked storage provider, to inspect
        // the bytes the stores wrote.
        CassandraChunkedStorageProvider chunks = new CassandraChunkedStorageProvider(ks, CassandraConfigStore.SENTINEL_CONFIG_CF);
        ByteBuffer gzChunk = chunks.readChunk("b.properties.gz", 0);
        // The .gz store's first chunk has to start with these two fixed bytes, so its content is
        // not the plain text.
        assertEquals((byte) 0x1f, gzChunk.get(0));
        assertEquals((byte) 0x8b, gzChunk.get(1));
        // The plain store's chunk holds the serialized text itself, which starts with the only
        // key, big.
        assertEquals('b', chunks.readChunk("a.properties", 0).get(0));

        // A name that was never saved loads as null rather than throwing.
        assertNull(cached.getStore(ser, "never.saved").loadSync());
        plain.delete();
        // The delete is not awaited, so the loop polls every 100 ms for up to 10 s until a load
        // gives null. A load in between may throw ConfigurationException, which is caught so the
        // loop retries.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                if (plain.loadSync() == null) {
                    break;
                }
            } catch (ConfigurationException deleting) {
                // chunks gone before the metadata
            }
            Thread.sleep(100);
        }
        // Fails if something still loads once the 10 s window is over.
        assertNull(plain.loadSync());

        // a serializer that fails partway fails the save, and nothing is stored
        AsyncConfigStore<PropertiesConfiguration> failing = CassandraConfigStore.create(ks, es, new PropertiesSerializer() {
            @Override
            public void serialize(PropertiesConfiguration data, OutputStream out) throws ConfigurationException {
                // The full text is written before the throw, so the store sees a complete stream
                // and then a failure.
                super.serialize(data, out);
                throw new ConfigurationException("partway");
            }
        }, "c.properties");
        PropertiesConfiguration props = new PropertiesConfiguration();
        props.setProperty("big", big);
        try {
            // The serializer's ConfigurationException has to reach saveSync as an IOException; any
            // other exception makes the test error out.
            failing.saveSync(props);
            fail("saved");
        } catch (IOException expected) {
        }
        assertNull(failing.loadSync());

        // and a chunk that cannot be read fails the load
        plain.saveSync(props);
        ObjectMetadata meta = chunks.readMetadata("a.properties");
        // Raising the recorded chunk count by one makes the load ask for a chunk that was never
        // written, and that has to come out as ConfigurationException.
        chunks.writeMetadata("a.properties", meta.setChunkCount(meta.getChunkCount() + 1));
        try {
            plain.loadSync();
            fail("loaded");
        } catch (ConfigurationException expected) {
        }
        es.shutdown();
    }
}
