package com.hp.sdn.app.sentinel.concurrency;

/**
 * Gives the same global execution context on every call.
 */
public class DefaultExecutionContextFactory implements ExecutionContextFactory {

    private final ExecutionContext global = new ExecutionContext("SentinelGlobal");

    @Override
    public ExecutionContext getGlobalExecutionContext() {
        return global;
    }
}
