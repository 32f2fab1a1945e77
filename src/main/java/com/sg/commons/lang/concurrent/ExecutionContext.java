/*
 * Pairs an executor with a time-out: execute submits the task and wraps its Future in a
 * ContextAwareFuture, whose get reads the package-private timeout and unit to wait at most that
 * long for the result.
 */
package com.sg.commons.lang.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An executor with the time-out that every result taken from it waits at most.
 */
public class ExecutionContext {

    private final ExecutorService executorService;
    private final long timeout;
    private final TimeUnit unit;

    public ExecutionContext(ExecutorService executorService, long timeout, TimeUnit unit) {
        this.executorService = executorService;
        this.timeout = timeout;
        this.unit = unit;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public ContextAwareFuture execute(Runnable task) {
        return new ContextAwareFuture(executorService.submit(task), this);
    }

    long getTimeout() {
        return timeout;
    }

    TimeUnit getUnit() {
        return unit;
    }
}
