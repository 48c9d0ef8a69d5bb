package de.evrizo.im.ads;

import android.os.Handler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Schedules banner updates with {@link AdsUpdateTask}
 */
public class AdsUpdater {
    
    private ScheduledFuture<?>                  mCurrentFuture;                 // handle for current future
    private ScheduledThreadPoolExecutor         mTaskExecutor = new ScheduledThreadPoolExecutor(1); // single thread
    private AdsUpdateTask                       mTask;                          // current update task
    
    /**
     * Add update task which will be called "delayInSeconds" seconds after current time
     * @param params
     * @param delayInSeconds
     * @param manager
     * @param handler
     */
    public void addTask(AdsBannerParams params, long delayInSeconds, IAdsManager manager, Handler handler) {
        // At most one task is pending: scheduling a new one cancels the previous one first.
        clear();
    
    	mTask = new AdsUpdateTask(manager, params, handler);
        // Each task gets its own single-thread executor, shut down right away so its thread ends
        // once the task has run or its delay has passed.
        if ( mTaskExecutor.isShutdown() ) mTaskExecutor = new ScheduledThreadPoolExecutor(1);
        mCurrentFuture = mTaskExecutor.schedule(mTask, delayInSeconds, TimeUnit.SECONDS);
        mTaskExecutor.shutdown();
        
        Logger.v("new update task scheduled, timeout: " + delayInSeconds + " sec");
    }
    
    public void clear() {
        if ( mCurrentFuture == null ) return;
        // This stops a task that has not run yet. A refresh that was already posted to the handler
        // still executes.
        mCurrentFuture.cancel(true);
        mTask = null;
    }
    
}
