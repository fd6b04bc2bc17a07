// Stand-in for the HP VAN SDN Controller's API, written from what sentinel-svcs calls.
package com.hp.util.dcord;

/**
 * Publishes messages to the subscribers of their class on every node of the team.
 */
public interface PublishSubscribeService {

    void enableGlobalOrdering(Class<?> messageClass);

    <T> void subscribe(Subscriber<T> subscriber, Class<T> messageClass);

    void unsubscribe(Subscriber<?> subscriber);

    void publish(Object message);
}
