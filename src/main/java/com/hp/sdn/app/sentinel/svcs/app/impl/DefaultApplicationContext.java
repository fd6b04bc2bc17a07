/*
 * Acts as the application's central OSGi service. It combines injected platform services with
 * locally built ones: an execution context factory, a metric registry, a Cassandra keyspace
 * manager, a config store factory, a property manager and a cluster event distributor. activate
 * builds these in dependency order. It then copies the current role and status into volatile
 * fields. A registered listener updates those fields and runs the registered callbacks on
 * promotion, demotion or first activation. post sends portable typed events to the cluster and all
 * other messages to the local bus. deactivate releases these resources in a fixed order.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.hp.api.Id;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.devown.OwnerState;
import com.hp.sdn.adm.system.SystemInformationListener;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.sentinel.concurrency.DefaultExecutionContextFactory;
import com.hp.sdn.app.sentinel.concurrency.ExecutionContext;
import com.hp.sdn.app.sentinel.concurrency.ExecutionContextFactory;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.data.Proc0;
import com.hp.sdn.app.sentinel.msg.Message;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.msg.PortableTypedEvent;
import com.hp.sdn.app.sentinel.serializer.PropertiesSerializer;
import com.hp.sdn.app.sentinel.serializer.Serializer;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.CassandraConfigStore;
import com.hp.sdn.app.sentinel.svcs.app.ConfigStoreFactory;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.sdn.app.sentinel.svcs.app.PropertyManager;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.sdn.misc.SdnLog;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.sdn.teaming.TeamConfigurationService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.Namespace;
import com.hp.util.ip.IpAddress;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;
import com.hp.util.persistence.cassandra.entitymgr.ConnectionManager;
import com.netflix.astyanax.Keyspace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

@Component
@Service
public class DefaultApplicationContext implements ApplicationContext {

    private static final Logger LOG = SdnLog.APP.getLogger();

    public static final String PROPERTIES_FILE_NAME = "sentinel.properties";
    /**
     * Key in the sentinel properties store; isEnabled treats a missing value as true.
     */
    private static final String IS_ENABLED_PARAM = "sentinel.isEnabled";

    //Services
    @Reference
    private SystemInformationService sysInfoSvc;
    @Reference
    private CoordinationService coordSvc;
    @Reference
    private TeamConfigurationService teamConfigSvc;
    @Reference(referenceInterface = DataStoreService.class)
    private DataStoreService<DataStoreContext> datastoreSvc;
    @Reference
    private DeviceOwnerService devOwnSvc;
    /**
     * Package-visible injected bus. It is also passed to the cluster distributor, which posts
     * inbound cluster events onto it.
     */
    @Reference
    MessageDispatcher msgBus;

    /// Local servcies
    private KeyspaceProviderService kspcSvc;
    private ExecutionContextFactory ecf;
    private ConfigStoreFactory csf;
    private ConfigProperties propManager;
    private MetricRegistryProvider metRegistryHolder;

    //Callbacks
    private List<Proc0> onPromoCbs = new CopyOnWriteArrayList<Proc0>();
    private List<Proc0> onDemoCbs = new CopyOnWriteArrayList<Proc0>();
    private List<Proc0> onActiveCbs = new CopyOnWriteArrayList<Proc0>();

    //State
    private volatile SystemRole role = SystemRole.MEMBER;
    private volatile SystemStatus status = SystemStatus.INITIALIZING;
    private Id<SystemInformation, UUID> localSysid;

    private RoleChangeListener rcl;
    private ClusterEventDistributor cluBus;

    /**
     * Upper bound on how long deactivate waits for the global execution context to finish queued
     * work, here 5 seconds.
     */
    private static final int EXEC_CTX_TIME_OUT = 5;
    private static final TimeUnit EXEC_CTX_TO_UNIT = TimeUnit.SECONDS;

    public DefaultApplicationContext() {


    }

    @Activate
    protected void activate() {

        LOG.info("DefaultApplicationContext activating");

        // Fails activation at once if any of these five references is missing, before any local
        // service is built.
        Check.noNullElements(new Object[]{sysInfoSvc, coordSvc, datastoreSvc, teamConfigSvc, msgBus},
                "NULL Mandatory reference");

        ecf = new DefaultExecutionContextFactory();
        metRegistryHolder = new MetricRegistryProvider();
        metRegistryHolder.activate();
        localSysid = sysInfoSvc.getSystem().getId();
        rcl = new RoleChangeListener();
        // The listener is registered before role and status are copied, so events that arrive
        // during activation may update the fields before the final copy overwrites them.
        sysInfoSvc.register(rcl);


        // Each call to get asks ConnectionManager for the keyspace again instead of capturing one
        // instance at activation.
        Supplier<Keyspace> sup = new Supplier<Keyspace>() {
            @Override
            public Keyspace get() {
                return ConnectionManager.getKeySpace();
            }
        };
        kspcSvc = new KeyspaceManager(datastoreSvc, sup);
        // Config stores run their work on the global execution context, the same executor that
        // deactivate shuts down. csf must exist before the property manager is created below.
        csf = new CassandraConfigStoreFactory(kspcSvc.getThriftKeyspace(), ecf.getGlobalExecutionContext());

        try {
            // Loads the properties through the config store named sentinel.properties and passes
            // this context in. A failure here stops activation before the cluster distributor is
            // built.
            propManager = new PropertyManager(this.getStore(new PropertiesSerializer(), PROPERTIES_FILE_NAME), this);
        } catch (Exception e) {
            LOG.error("Activating ApplicationContext ", e);
            // Rethrows the exception as-is if it is unchecked, or wrapped in a RuntimeException
            // otherwise, so the component fails to activate.
            Throwables.propagate(e);
        }
        // Constructing the distributor subscribes it right away, so remote events reach msgBus
        // from this point on.
        cluBus = new ClusterEventDistributor(coordSvc, msgBus);

        this.role = sysInfoSvc.getSystem().role();
        this.status = sysInfoSvc.getSystem().status();

        LOG.info("DefaultApplicationContext activated");
    }

    @Deactivate
    protected void deactivate() {

        LOG.info("DefaultApplicationContext deactivating");

        // The listener is removed first so no role or status callback can run while the callback
        // lists are being cleared and nulled. After deactivation, onPromotion, onDemotion and
        // onActive throw NullPointerException.
        sysInfoSvc.unregister(rcl);
        metRegistryHolder.deactivate();
        csf = null;
        onPromoCbs.clear();
        onPromoCbs = null;
        onDemoCbs.clear();
        onDemoCbs = null;
        onActiveCbs.clear();
        onActiveCbs = null;
        cluBus.close();
        // Queued work gets up to 5 seconds to finish. An interrupt while waiting is swallowed, and
        // the keyspace provider is still shut down afterwards.
        executionContext().shutdown();
        try {
            executionContext().awaitTermination(EXEC_CTX_TIME_OUT, EXEC_CTX_TO_UNIT);
            LOG.info("Default ExecutionContext terminated");
        } catch (InterruptedException e) {
            //ignore
        }
        shutdown();
        LOG.info("DefaultApplicationContext deactivated");
    }

    /**
     * Get the configuration properties manager.
     *
     * @return the manager
     */
    @Override
    public ConfigProperties config() {
        return propManager;
    }

    /**
     * Gets the global execution context.
     *
     * @return execution context
     */
    @Override
    public ExecutionContext executionContext() {
        return ecf.getGlobalExecutionContext();
    }

    /**
     * Retrieves an asynchronous config store.
     *
     * @param serializer the serializer to use for the store
     * @param configName the name of the config store
     * @param <T>        value type for the resultant store
     * @return the config store
     */
    @Override
    public <T> AsyncConfigStore<T> getStore(Serializer<T> serializer, String configName) throws Exception {
        return csf.getStore(serializer, configName);
    }

    /**
     * Gets the datastore connector
     *
     * @return the connector
     */
    @Override
    public DataStoreService<DataStoreContext> getDataStoreService() {
        return kspcSvc.getDataStoreService();
    }

    /**
     * Gets the astyanax keyspace for thrift access
     *
     * @return the keyspace
     */
    @Override
    public Keyspace getThriftKeyspace() {
        return kspcSvc.getThriftKeyspace();
    }


    @Override
    public Keyspace get() {
        return kspcSvc.get();
    }

    /**
     * Shuts down the keyspace provider.
     */
    @Override
    public void shutdown() {
        kspcSvc.shutdown();
    }

    /**
     * Returns the metrics registry
     *
     * @return the metrics registry
     */
    @Override
    public MetricRegistry metricRegistry() {
        return metRegistryHolder.getRegistry();
    }

    @Override
    public Id<SystemInformation, UUID> sysId() {
        return localSysid;
    }


    @Override
    public boolean isEnabled() {
        // Reads the stored flag, returning true when the key has never been set.
        return propManager.getBoolean(IS_ENABLED_PARAM, true);
    }

    @Override
    public void setStatus(Boolean isEnabled) {
        // Writes and commits in one step, so the new flag is persisted at once rather than
        // batched.
        propManager.setProperty(IS_ENABLED_PARAM, isEnabled);
        propManager.commit();
    }

    @Override
    public boolean isTeamed() {
        // Counts configured nodes rather than live ones. One configured node gives false, two or
        // more give true.
        return coordSvc.getClusterService().getConfiguredNodes().size() > 1;
    }

    /**
     * Posts a message. Portable typed events are wrapped and published on the
     * dcord bus throughout the cluster; all other messages go to the local bus.
     *
     * @param msg the message to post
     */
    @Override
    public void post(Message msg) {

        Check.notNull(msg);

        //the distributor subscribes itself to the remote events on the cluster
        //so as soon as they show up on the bus, it assumes the remote nodeType and posts them
        if (msg instanceof PortableTypedEvent) {
            cluBus.publish((PortableTypedEvent<?, ?>) msg);
            return;
        }

        msgBus.post(msg);

    }

    @Override
    public <T extends Message> void addHandler(Class<T> msg, MessageHandler<T> handler) {
        msgBus.addMsgHandler(msg, handler);
    }

    @Override
    public boolean isTeamLeader() {
        return getRole() == SystemRole.LEADER;
    }

    @Override
    public void onPromotion(Proc0 codeToRun) {
        onPromoCbs.add(codeToRun);
    }

    @Override
    public void onDemotion(Proc0 codeToRun) {
        onDemoCbs.add(codeToRun);
    }

    /**
     * A callback added after the node is already ACTIVE runs once immediately, on the caller's
     * thread. Its exceptions are logged, not thrown.
     */
    @Override
    public void onActive(Proc0 codeToRun) {
        onActiveCbs.add(codeToRun);
        if (getStatus() == SystemStatus.ACTIVE) {
            try {
                codeToRun.run();
            } catch (Exception e) {
                LOG.error("Unexpected exception", e);
            }
        }
    }

    @Override
    public SystemRole getRole() {
        return this.role;
    }

    @Override
    public IpAddress getTeamIp() {
        // Without a team configuration, the team IP is reported as IpAddress.UNDETERMINED_IPv4.
        if (teamConfigSvc.getConfiguration() != null)
            return teamConfigSvc.getConfiguration().getTeamIp();
        else
            return IpAddress.UNDETERMINED_IPv4;
    }

    private void setRole(SystemRole newrole) {
        this.role = newrole;
    }

    private SystemStatus getStatus() {
        return this.status;
    }

    private void setStatus(SystemStatus status) {
        this.status = status;
    }

    @Override
    public <K, V> DistributedMap<K, V> getDistributedMap(Namespace ns) {
        return this.coordSvc.getMap(ns);
    }

    @Override
    public boolean isMaster(DataPathId dpid) {
        return this.devOwnSvc.isOwner(dpid);
    }

    @Override
    public OwnerState ownerStateFor(DataPathId dpid) {
        return this.devOwnSvc.ownerStateFor(dpid);
    }

    /**
     * Cassandra backed store factory
     */
    static class CassandraConfigStoreFactory implements ConfigStoreFactory {
        /**
         * Caches one store per config name behind a synchronized getStore. A later request for the
         * same name returns the first store whatever serializer it passes. For example,
         * getStore(s1, "a") followed by getStore(s2, "a") returns the store built with s1.
         */
        private final Map<String, AsyncConfigStore<?>> stores = new HashMap<>();
        private final Keyspace ks;
        private final ExecutorService es;


        CassandraConfigStoreFactory(Keyspace ks, ExecutorService es) {
            this.ks = ks;
            this.es = es;
        }

        @SuppressWarnings("unchecked")
        @Override
        public synchronized <T> AsyncConfigStore<T> getStore(Serializer<T> serializer, String configName) throws Exception {
            if (stores.containsKey(configName)) {
                return (AsyncConfigStore<T>) stores.get(configName);
            }
            AsyncConfigStore<T> store = new CassandraConfigStore<>(ks, es, serializer, configName);
            stores.put(configName, store);
            return store;
        }
    }

    /**
     * Tracks role and status changes of the local system and runs the registered callbacks.
     */
    private class RoleChangeListener implements SystemInformationListener {

        @Override
        public void onRoleChange(Id<SystemInformation, UUID> id, SystemRole role) {

            // The old role is read before the id check. Only events for the local system id change
            // state or run callbacks.
            SystemRole oldrole = getRole();
            LOG.info("Recieved role change event old role {}, id {}, new role {}", oldrole, id, role);
            if (localSysid.equals(id)) {
                setRole(role);
                SystemRole newrole = role;
                try {
                    // Only LEADER to MEMBER runs demotion callbacks and only MEMBER to LEADER runs
                    // promotion callbacks; any other pair just logs a warning. An exception from
                    // one callback skips the rest of that list and is logged.
                    if (oldrole == SystemRole.LEADER && newrole == SystemRole.MEMBER) {
                        LOG.info("Node demoted from {} to {}", oldrole, newrole);
                        for (Proc0 cb : onDemoCbs) cb.run();
                    } else if (oldrole == SystemRole.MEMBER && newrole == SystemRole.LEADER) {
                        LOG.info("Node promoted from {} to {}", oldrole, newrole);
                        for (Proc0 cb : onPromoCbs) cb.run();
                    } else {
                        LOG.warn("Role for id {} changed from MEMBER to MEMBER", id);
                    }
                } catch (Exception ex) {
                    LOG.error("Unexpected exception", ex);
                }
            }
        }

        @Override
        public void onStatusChange(Id<SystemInformation, UUID> id, SystemStatus status) {

            SystemStatus oldstatus = getStatus();
            if (localSysid.equals(id)) {
                setStatus(status);
                try {
                    // Active callbacks run only on the INITIALIZING to ACTIVE transition. For
                    // example, ACTIVE to ACTIVE updates the field but runs nothing.
                    if (oldstatus == SystemStatus.INITIALIZING && status == SystemStatus.ACTIVE) {
                        for (Proc0 cb : onActiveCbs) cb.run();
                    }
                    LOG.info("System status changed from {} TO {}", oldstatus, status);
                } catch (Exception e) {
                    LOG.error("Unexpected exception", e);
                }
            }
        }
    }
}
