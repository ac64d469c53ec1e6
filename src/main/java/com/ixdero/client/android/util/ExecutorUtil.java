/*
 * Supplies an Executor for background work: Robolectric's background executor when running under
 * tests, otherwise a new single-thread executor.
 */
package com.ixdero.client.android.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorUtil {
    static Logger log = LoggerFactory.getLogger(ExecutorUtil.class);
    
    /**
     * The test executor is loaded by reflection so the app has no compile-time dependency on
     * Robolectric. If it cannot be created, the method logs the error and falls back to a
     * single-thread executor.
     */
    public static Executor getExecutor() {
        if(DeviceInformationUtil.isTesting()) {
            try {
                Class<?> executorClass = ExecutorUtil.class.getClassLoader().loadClass("org.robolectric.util.RobolectricBackgroundExecutorService");
                return (Executor)executorClass.newInstance();
            } catch (Exception e) {
                log.error("failed to create executor for test", e);
            }
        }
        
        // Each call creates a new executor with its own worker thread.
        return Executors.newSingleThreadExecutor();
    }
}
