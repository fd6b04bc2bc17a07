/*
 * Contract for creating an asynchronous configuration store from a serializer and a config name.
 */
package com.hp.sdn.app.sentinel.svcs.app;

import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.serializer.Serializer;

public interface ConfigStoreFactory {

    <T> AsyncConfigStore<T> getStore(Serializer<T> serializer, String configName) throws Exception;

}
