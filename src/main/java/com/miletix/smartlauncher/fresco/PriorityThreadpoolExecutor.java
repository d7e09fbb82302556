package com.miletix.smartlauncher.fresco;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool whose tasks carry a priority: each submitted {@link PriorityRunnable} is wrapped
 * in a {@link PriorityFutureTask}, which a priority queue ordered by {@link RunnableComparator}
 * can sort.
 */
public class PriorityThreadpoolExecutor extends ThreadPoolExecutor {

    public PriorityThreadpoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                      TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        PriorityRunnable priorityRunnable = (PriorityRunnable) runnable;
        return new PriorityFutureTask<>(priorityRunnable.priority, priorityRunnable.ts, runnable, value);
    }
}
