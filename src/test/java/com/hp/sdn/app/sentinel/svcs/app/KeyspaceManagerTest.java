/*
 * Checks that KeyspaceManager hands out the Thrift keyspace, the data store service and a second
 * keyspace of the same name; that a PersistenceComponent sees that second keyspace only while it
 * is bound to the manager; and that shutdown closes every connection pool of it.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.common.base.Suppliers;
import com.hp.sdn.app.sentinel.svcs.app.impl.KeyspaceManager;
import com.hp.sdn.standin.LocalCassandra;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;
import com.hp.util.persistence.cassandra.entitymgr.ConnectionManager;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class KeyspaceManagerTest {

    @Test
    public void providesTheKeyspaceToPersistenceComponents() throws Exception {
        LocalCassandra.ensureRunning();
        Keyspace thrift = ConnectionManager.getKeySpace();
        // An empty anonymous service, needed only for the identity check below.
        DataStoreService<DataStoreContext> ds = new DataStoreService<DataStoreContext>() { };
        KeyspaceManager km = new KeyspaceManager(ds, Suppliers.ofInstance(thrift));
        assertSame(thrift, km.getThriftKeyspace());
        assertSame(ds, km.getDataStoreService());
        // get gives a keyspace object other than the Thrift one but, as the next line shows, for
        // the same keyspace.
        assertNotSame(thrift, km.get());
        assertEquals(thrift.getKeyspaceName(), km.get().describeKeyspace().getName());

        PersistenceComponent component = new PersistenceComponent() { };
        assertNull(component.getKeyspace());
        component.bindKeyspaceProviderService(km);
        assertSame(km.get(), component.getKeyspace());
        component.unbindKeyspaceProviderService(km);
        assertNull(component.getKeyspace());

        // At least one pool is open before shutdown, so the empty list afterwards proves that
        // shutdown closed them.
        assertFalse(openPools(km.get()).isEmpty());
        km.shutdown();
        assertEquals(Collections.emptyList(), openPools(km.get()));
    }

    /**
     * Lists the hosts whose pool is still open; ApplicationContextTest uses it as well.
     */
    public static List<Host> openPools(Keyspace ks) throws ConnectionException {
        List<Host> open = new ArrayList<>();
        for (HostConnectionPool<?> pool : ks.getConnectionPool().getPools()) {
            if (!pool.isShutdown()) {
                open.add(pool.getHost());
            }
        }
        return open;
    }
}
