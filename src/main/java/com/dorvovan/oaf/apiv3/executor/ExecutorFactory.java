/*
 * The SDK's shared pool for work that reports through a listener (external PIN pad input and the
 * like). Threads are made as needed and reused.
 */
package com.dorvovan.oaf.apiv3.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorFactory {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static ExecutorService getInstance() {
        return EXECUTOR;
    }
}
