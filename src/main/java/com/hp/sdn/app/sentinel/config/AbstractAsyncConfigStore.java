package com.hp.sdn.app.sentinel.config;

import java.util.concurrent.TimeUnit;

/**
 * The synchronous calls of a config store, waiting on its asynchronous ones.
 */
public abstract class AbstractAsyncConfigStore<T> implements AsyncConfigStore<T> {

    private static final long SYNC_TIMEOUT_SEC = 60;

    @Override
    public void saveSync(T data) throws Exception {
        save(data).result(SYNC_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    @Override
    public T loadSync() throws Exception {
        return load().result(SYNC_TIMEOUT_SEC, TimeUnit.SECONDS);
    }
}
