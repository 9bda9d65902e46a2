/*
 * One process-wide cached pool that starts threads on demand and reuses idle ones for background
 * tasks.
 */
package com.pax.ecradapter.ecrcore.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池：读循环、写、停止等任务会长时间阻塞，所以线程数不设上限
 */
public class ThreadPoolManager {

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(Utils.threadFactory("ECRAdapter", true));

    /**
     * The holder class is initialised on the first getInstance call, so the pool is created lazily
     * and only once.
     */
    private static class LazyHolder {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }

    public static ThreadPoolManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void runOnBackgroundThread(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
