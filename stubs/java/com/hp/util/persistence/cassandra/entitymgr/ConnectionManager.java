// Stand-in for the HP VAN SDN Controller's API: the controller's keyspace, on the local Cassandra.
package com.hp.util.persistence.cassandra.entitymgr;

import com.google.common.collect.ImmutableMap;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

import java.util.HashMap;
import java.util.Map;

public final class ConnectionManager {

    /** System property naming the controller's keyspace. */
    public static final String KEYSPACE_PROPERTY = "sdn.keyspace";
    /** System property giving the Cassandra seeds, host:port. */
    public static final String SEEDS_PROPERTY = "sdn.cassandra.seeds";

    private static final Map<String, Keyspace> keyspaces = new HashMap<>();

    private ConnectionManager() {
    }

    /**
     * @return the controller's keyspace, created if it is missing
     */
    public static synchronized Keyspace getKeySpace() {
        String name = System.getProperty(KEYSPACE_PROPERTY, "sdn");
        Keyspace keyspace = keyspaces.get(name);
        if (keyspace == null) {
            AstyanaxContext<Keyspace> ctx = new AstyanaxContext.Builder()
                .withAstyanaxConfiguration(new AstyanaxConfigurationImpl()
                    .setCqlVersion("3.0.0")
                    .setTargetCassandraVersion("1.2"))
                .withConnectionPoolConfiguration(new ConnectionPoolConfigurationImpl("sdn-pool")
                    .setSeeds(System.getProperty(SEEDS_PROPERTY, "127.0.0.1:9160")))
                .forKeyspace(name)
                .buildKeyspace(ThriftFamilyFactory.getInstance());
            ctx.start();
            keyspace = ctx.getClient();
            try {
                keyspace.createKeyspaceIfNotExists(ImmutableMap.<String, Object>of(
                        "strategy_class", "SimpleStrategy",
                        "strategy_options", ImmutableMap.of("replication_factor", "1")));
            } catch (ConnectionException e) {
                throw new IllegalStateException("Cannot create keyspace " + name, e);
            }
            keyspaces.put(name, keyspace);
        }
        return keyspace;
    }
}
