package com.hp.sdn.app.sentinel.concurrency;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor whose tasks all run at once, each on a thread of its own (idle threads are reused).
 */
public class ExecutionContext extends ThreadPoolExecutor {

    private static final long KEEP_ALIVE_SEC = 60;

    public ExecutionContext(String name) {
        super(0, Integer.MAX_VALUE, KEEP_ALIVE_SEC, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build());
    }
}
