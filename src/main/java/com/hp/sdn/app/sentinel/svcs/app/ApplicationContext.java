/*
 * Interface for the services an application gets from its host: configuration, the execution
 * context, metrics and the system id, the enabled status, the team role with promotion, demotion
 * and active callbacks, distributed maps, per-datapath mastership and owner state, and posting and
 * handling messages on the main queue. It also extends ConfigStoreFactory and
 * KeyspaceProviderService, so a single object hands out configuration stores, the keyspace and the
 * data store service.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.codahale.metrics.MetricRegistry;
import com.hp.api.Id;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.devown.OwnerState;
import com.hp.sdn.app.sentinel.concurrency.ExecutionContext;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.data.Proc0;
import com.hp.sdn.app.sentinel.msg.Message;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.Namespace;
import com.hp.util.ip.IpAddress;

import java.util.UUID;

public interface ApplicationContext extends ConfigStoreFactory, KeyspaceProviderService {

    ConfigProperties config();

    ExecutionContext executionContext();

    MetricRegistry metricRegistry();

    Id<SystemInformation, UUID> sysId();

    boolean isEnabled();

    void setStatus(Boolean enableFlag);

    boolean isTeamed();

    boolean isTeamLeader();

    /**
     * Registers a callback; the shown code does not say when, or on which thread, it runs.
     */
    void onPromotion(Proc0 callback);

    void onDemotion(Proc0 callback);

    void onActive(Proc0 callback);

    SystemRole getRole();

    IpAddress getTeamIp();

    <K, V> DistributedMap<K, V> getDistributedMap(Namespace namespace);

    boolean isMaster(DataPathId dpid);

    OwnerState ownerStateFor(DataPathId dpid);

    /**
     * Post a message to this application's main queue
     */
    void post(Message message);

    /**
     * Add a handler for a specific message on this application operating main queue
     */
    <T extends Message> void addHandler(Class<T> msgType, MessageHandler<T> handler);
}
