package com.hp.sdn.app.sentinel.config;

import com.hp.sdn.app.sentinel.concurrency.Future;

/**
 * Store of one configuration object.
 */
public interface AsyncConfigStore<T> {

    Future<Void> save(T data);

    /**
     * Loads the configuration; the future holds null when nothing is stored.
     */
    Future<T> load();

    void delete();

    void saveSync(T data) throws Exception;

    T loadSync() throws Exception;
}
