// Stand-in for the platform's thread pool registry: named pools, shut down by name.
package com.veldevel.ocp.core.thread;

import com.veldevel.ocp.core.thread.model.ForkJoinPoolConfig;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class ThreadPoolManager {

    private final Map<String, Runnable> shutdowns = new ConcurrentHashMap<>();

    public ForkJoinPool newForkJoinPool(ForkJoinPoolConfig config) {
        return newForkJoinPool(config.getName(), config.getParallelism());
    }

    public ForkJoinPool newForkJoinPool(String name, int parallelism) {
        ForkJoinPool pool = new ForkJoinPool(parallelism, p -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(p);
            thread.setName(name + "-" + thread.getPoolIndex());
            return thread;
        }, null, false);
        shutdowns.put(name, pool::shutdown);
        return pool;
    }

    public ThreadPoolTaskExecutor newTaskExecutor(TaskExecutorConfig config) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(config.getName() + "-");
        executor.setCorePoolSize(config.getCorePoolSize());
        executor.setMaxPoolSize(config.getMaxPoolSize());
        executor.initialize();
        shutdowns.put(config.getName(), executor::shutdown);
        return executor;
    }

    public void shutdown(String name) {
        Runnable shutdown = shutdowns.remove(name);
        if (shutdown != null) {
            shutdown.run();
        }
    }
}
