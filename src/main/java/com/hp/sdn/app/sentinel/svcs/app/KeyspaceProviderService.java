/*
 * Supplies the Cassandra keyspace, both as get() and as a Thrift keyspace, together with the data
 * store service, and a shutdown call.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;
import com.netflix.astyanax.Keyspace;

public interface KeyspaceProviderService {
    DataStoreService<DataStoreContext> getDataStoreService();

    Keyspace getThriftKeyspace();

    Keyspace get();

    void shutdown();
    
}
