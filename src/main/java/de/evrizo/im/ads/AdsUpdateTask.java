package de.evrizo.im.ads;

import android.os.Handler;

/**
 * Update task which posts a banner refresh to the given handler
 * when the timer fires.
 */
public class AdsUpdateTask implements Runnable {
    
    private IAdsManager manager;
    private AdsBannerParams params;
    private Handler handler;

    public AdsUpdateTask(IAdsManager manager, AdsBannerParams params, Handler handler) {
        this.manager = manager;
        this.params = params;
        this.handler = handler;
    }
    
    @Override
    public void run() {
    	// run executes on the executor thread. showBanner is posted so it runs on the handler's
    	// thread instead.
    	handler.post(new Runnable() {
			
			@Override
			public void run() {
				 // ask the manager to show the next banner for these params
		        try { 
		            Logger.d("ads timer, updating banner...");
		            manager.showBanner(params); 
		        }
		        catch ( Exception e ) {
		            // The exception is logged, so a failed refresh does not propagate into the
		            // handler's thread.
		            Logger.i("timer error", e);
		        }
			}
		});
    }
    
}
