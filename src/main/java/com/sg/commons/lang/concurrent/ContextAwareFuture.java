package com.sg.commons.lang.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * The result of a task run in an execution context.
 */
public class ContextAwareFuture {

    private final Future<?> future;
    private final ExecutionContext context;

    ContextAwareFuture(Future<?> future, ExecutionContext context) {
        this.future = future;
        this.context = context;
    }

    /**
     * Waits at most the context's time-out: TimeoutException past it, ExecutionException when the
     * task threw.
     */
    public Object get() throws InterruptedException, ExecutionException, TimeoutException {
        // The time-out counts from this call, not from submission, and a TimeoutException does not
        // stop the task.
        return future.get(context.getTimeout(), context.getUnit());
    }
}
