// Stand-in for the HP VAN SDN Controller's team: the platform services of several controllers in one JVM.
package com.hp.sdn.standin;

import com.hp.api.Id;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.devown.OwnerState;
import com.hp.sdn.adm.system.SystemInformationListener;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.sdn.teaming.TeamConfiguration;
import com.hp.sdn.teaming.TeamConfigurationService;
import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.MessageEvent;
import com.hp.util.dcord.Namespace;
import com.hp.util.dcord.Node;
import com.hp.util.dcord.PublishSubscribeService;
import com.hp.util.dcord.Serializer;
import com.hp.util.dcord.Subscriber;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A team of controllers sharing its messages, maps and role changes.
 */
public final class Team {

    private final IpAddress teamIp;
    private final List<Member> members = new CopyOnWriteArrayList<>();
    private final ConcurrentMap<Namespace, DistributedMap<?, ?>> maps = new ConcurrentHashMap<>();
    private final List<SystemInformationListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param teamIp the team's IP, or null for a lone controller
     */
    public Team(IpAddress teamIp) {
        this.teamIp = teamIp;
    }

    public Member join(String name) {
        Member member = new Member(name);
        members.add(member);
        return member;
    }

    private static final class SharedMap<K, V> extends ConcurrentHashMap<K, V> implements DistributedMap<K, V> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * One controller of the team: the platform services its components are given.
     */
    public final class Member implements CoordinationService, PublishSubscribeService, ClusterService,
            SystemInformationService, SystemInformation, TeamConfigurationService, DeviceOwnerService {

        private final String name;
        private final Id<SystemInformation, UUID> id = Id.valueOf(UUID.randomUUID());
        private volatile SystemRole role = SystemRole.MEMBER;
        private volatile SystemStatus status = SystemStatus.INITIALIZING;
        private final Map<Class<?>, Serializer<?>> serializers = new ConcurrentHashMap<>();
        private final Map<Subscriber<?>, Class<?>> subscribers = new ConcurrentHashMap<>();
        private final Map<DataPathId, OwnerState> owners = new ConcurrentHashMap<>();

        private Member(String name) {
            this.name = name;
        }

        /**
         * Changes the role, as the team does when it elects a leader, and tells every listener.
         */
        public void setRole(SystemRole newRole) {
            role = newRole;
            for (SystemInformationListener listener : listeners) {
                listener.onRoleChange(id, newRole);
            }
        }

        public void setStatus(SystemStatus newStatus) {
            status = newStatus;
            for (SystemInformationListener listener : listeners) {
                listener.onStatusChange(id, newStatus);
            }
        }

        public void setOwnerState(DataPathId dpid, OwnerState state) {
            owners.put(dpid, state);
        }

        @Override
        public String toString() {
            return name;
        }

        private Node seenBy(final Member viewer) {
            return new Node() {
                @Override
                public boolean isLocal() {
                    return viewer == Member.this;
                }

                @Override
                public String toString() {
                    return name;
                }
            };
        }

        @Override
        public PublishSubscribeService getPublishSubscribeService() {
            return this;
        }

        @Override
        public <T> void registerSerializer(Serializer<T> serializer, Class<T> messageClass) {
            serializers.put(messageClass, serializer);
        }

        @Override
        public void unregisterSerializer(Class<?> messageClass) {
            serializers.remove(messageClass);
        }

        @Override
        public ClusterService getClusterService() {
            return this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <K, V> DistributedMap<K, V> getMap(Namespace namespace) {
            return (DistributedMap<K, V>) maps.computeIfAbsent(namespace, ns -> new SharedMap<K, V>());
        }

        @Override
        public void enableGlobalOrdering(Class<?> messageClass) {
            // every message is delivered in publishing order
        }

        @Override
        public <T> void subscribe(Subscriber<T> subscriber, Class<T> messageClass) {
            subscribers.put(subscriber, messageClass);
        }

        @Override
        public void unsubscribe(Subscriber<?> subscriber) {
            subscribers.remove(subscriber);
        }

        /**
         * Delivers a copy made from the message's bytes to its subscribers on every node.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void publish(Object message) {
            Serializer serializer = serializers.get(message.getClass());
            if (serializer == null) {
                throw new IllegalStateException("No serializer for " + message.getClass());
            }
            byte[] bytes = serializer.serialize(message);
            synchronized (Team.this) {
                for (Member member : members) {
                    for (Map.Entry<Subscriber<?>, Class<?>> sub : member.subscribers.entrySet()) {
                        if (sub.getValue().isInstance(message)) {
                            ((Subscriber) sub.getKey()).onMessage(
                                    new MessageEvent<>(serializer.deserialize(bytes), seenBy(member)));
                        }
                    }
                }
            }
        }

        @Override
        public Collection<Node> getConfiguredNodes() {
            List<Node> nodes = new ArrayList<>();
            for (Member member : members) {
                nodes.add(member.seenBy(this));
            }
            return nodes;
        }

        @Override
        public SystemInformation getSystem() {
            return this;
        }

        @Override
        public void register(SystemInformationListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregister(SystemInformationListener listener) {
            listeners.remove(listener);
        }

        @Override
        public Id<SystemInformation, UUID> getId() {
            return id;
        }

        @Override
        public SystemRole role() {
            return role;
        }

        @Override
        public SystemStatus status() {
            return status;
        }

        @Override
        public TeamConfiguration getConfiguration() {
            return teamIp == null ? null : new TeamConfiguration() {
                @Override
                public IpAddress getTeamIp() {
                    return teamIp;
                }
            };
        }

        @Override
        public boolean isOwner(DataPathId dpid) {
            return ownerStateFor(dpid) == OwnerState.MASTER;
        }

        @Override
        public OwnerState ownerStateFor(DataPathId dpid) {
            OwnerState state = owners.get(dpid);
            return state == null ? OwnerState.NONE : state;
        }
    }
}
