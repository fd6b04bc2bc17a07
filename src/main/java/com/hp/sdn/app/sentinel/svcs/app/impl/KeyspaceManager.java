/*
 * Opens a Cassandra client through Astyanax when the object is built. It takes a keyspace from the
 * supplier, reads that keyspace's name, and starts a new connection pool on the same name against
 * fixed local seeds. get returns the pooled client, getThriftKeyspace returns the supplied one,
 * and shutdown stops the pool. The pool context is assigned only inside keyspaceForName, which the
 * constructor calls once, so shutdown relies on construction having finished.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.google.common.base.Supplier;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.sdn.misc.SdnLog;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

import org.slf4j.Logger;

/**
 * Component to manage the persistence connection.
 */
public class KeyspaceManager implements KeyspaceProviderService
{
    private static final Logger LOG = SdnLog.APP.getLogger();
    private static final String CON_POOL_NAME = "sentinel-cas-pool";
    /**
     * Upper bound on pooled connections to each Cassandra host.
     */
    private static final int MAX_CONNS_PER_HOST = 60;
    /**
     * One seed in host:port form; the pool discovers no other seeds from this setting.
     */
    private static final String SEEDS = "127.0.0.1:9160";
    private static final int CONNECT_TIMEOUT = 20000;

    private final DataStoreService<DataStoreContext> datastoreSvc;
    private final Keyspace kspc;
    private final Keyspace thriftKeyspace;
    private AstyanaxContext<Keyspace> ctx;

    public KeyspaceManager(DataStoreService<DataStoreContext> datastoreSvc,
                           Supplier<Keyspace> kss) {
        // The supplier is checked before get is called on it; datastoreSvc gets no check and is
        // stored as given.
        Check.notNull(kss);
        this.datastoreSvc = datastoreSvc;
        Keyspace thrift = kss.get();
        Check.notNull(thrift);
        this.thriftKeyspace = thrift;
        // Both keyspaces carry the same name but reach it through different objects: the supplied
        // one, and one from the pool built here.
        this.kspc = keyspaceForName(thriftKeyspace.getKeyspaceName());
    }


    @Override
    public Keyspace get() {
        return kspc;
    }


    @Override
    public Keyspace getThriftKeyspace() {
        return thriftKeyspace;
    }


    private Keyspace keyspaceForName(final String keyspaceName) 
    {
        Check.notEmpty(keyspaceName, "NULL or empty keyspace name");
        // Targets CQL 3.0.0 and Cassandra 1.2, and puts the pool name, the per-host limit, the
        // seed list and the connect timeout from the constants above on the pool.
        this.ctx = new AstyanaxContext.Builder()
            .withAstyanaxConfiguration(
                new AstyanaxConfigurationImpl()
                .setCqlVersion("3.0.0")
                .setTargetCassandraVersion("1.2"))
            .withConnectionPoolConfiguration(
                new ConnectionPoolConfigurationImpl(CON_POOL_NAME)
                .setMaxConnsPerHost(MAX_CONNS_PER_HOST)
                .setSeeds(SEEDS)
                .setConnectTimeout(CONNECT_TIMEOUT))
                .forKeyspace(keyspaceName)
                .buildKeyspace(ThriftFamilyFactory.getInstance());
        // The context is started before getClient is called, so the returned keyspace comes from a
        // running pool.
        ctx.start();
        LOG.info("Started Cassandra connection pool:[{}] MAX_CONNS_PER_HOST:[{}]", 
                 CON_POOL_NAME, MAX_CONNS_PER_HOST);
        return ctx.getClient();
    }

    
    @Override
    public DataStoreService<DataStoreContext> getDataStoreService() {
        return datastoreSvc;
    }


    @Override
    public void shutdown() {
        LOG.info("Shutting down Cassandra connection pool [{}]", CON_POOL_NAME);
        // Stops only the pool built in keyspaceForName; the supplied thrift keyspace is left
        // alone.
        ctx.shutdown();
    }
}
