/*
 * Contract for obtaining the global ExecutionContext on which shared work runs.
 */
package com.hp.sdn.app.sentinel.concurrency;

public interface ExecutionContextFactory {

    ExecutionContext getGlobalExecutionContext();
}
