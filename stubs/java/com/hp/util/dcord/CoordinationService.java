// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.dcord;

/**
 * The team's coordination: publish/subscribe, its nodes and its shared maps.
 */
public interface CoordinationService {

    PublishSubscribeService getPublishSubscribeService();

    <T> void registerSerializer(Serializer<T> serializer, Class<T> messageClass);

    void unregisterSerializer(Class<?> messageClass);

    ClusterService getClusterService();

    <K, V> DistributedMap<K, V> getMap(Namespace namespace);
}
