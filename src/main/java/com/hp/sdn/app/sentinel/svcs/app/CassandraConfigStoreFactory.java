/*
 * Config store factory that builds a CassandraConfigStore on the keyspace and executor it was
 * given. Each call creates a new store, whose compression follows the config name's ".gz" ending
 * and which may create the SentinelConfigs family on first use.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.concurrent.ExecutorService;

public class CassandraConfigStoreFactory implements ConfigStoreFactory {

    private final Keyspace keyspace;

    private final ExecutorService es;

    public CassandraConfigStoreFactory(Keyspace keyspace, ExecutorService es) {
        this.keyspace = keyspace;
        this.es = es;
    }

    @Override
    public <T> AsyncConfigStore<T> getStore(Serializer<T> serializer, String configName) throws ConnectionException{
        return new CassandraConfigStore<>(keyspace, es, serializer, configName);
    }

}
