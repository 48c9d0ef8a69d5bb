/*
 * Wraps an AdView in full-screen mode as an interstitial ad. The constructor initializes the view,
 * and its listener forwards every event to the optional user callback. "AdLoaded" wakes a startAd
 * thread blocked on lock o. "AdStarted" opens FullScreenActivity and hands this ad to the instance
 * it publishes. "AdError", "AdClose" and "AdClickThru" finish that activity. Events that arrive
 * while cb is null are not forwarded.
 */
package ru.quavatia.adlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.Display;

import java.util.ArrayList;

public class InterstitialAd {


    protected Callback cb;
    Activity a;
    ArrayList al;
    protected AdView ad;
    FullScreenActivity fsa=null;
    Object o=new Object();

    protected int orientation=1;


    public InterstitialAd(final Activity activity, final ArrayList adParams, boolean onDebug){
        this.a = activity;
        this.al = adParams;
        Display display = this.a.getWindowManager().getDefaultDisplay();
        Integer w = display.getWidth();
        Integer h = display.getHeight();
        // Gives 0 for landscape and 1 otherwise: 1920x1080 gives 1.78 > 1, so 0, and a square
        // 1080x1080 gives 1.0, so 1.
        orientation = Float.valueOf((float) w/h)>1?0:1;
        this.ad = new AdView(activity);
        this.ad.onDebug=onDebug;
        ad.fullScreenMode = true;
        ad.setOnApiListener(new Callback(){
            @Override
            public void init(){
                // Sends the adParams list given to the constructor.
                ad.api("initAd", al);
            }
            @Override
            public void callback(final String key, final String data){
                if(cb!=null)
                    cb.callback(key, data);
                if(key.equals("AdLoaded")){
                    // notify needs lock o, which startAd holds from its loaded check until wait,
                    // so the wake-up cannot slip in between.
                    synchronized(o){
                        o.notify();
                    }
                }
                if(key.equals("AdStarted")){
                (new Thread(new Runnable(){
                    @Override
                    public void run(){
                        Intent intent =
                            new Intent(a, FullScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        try{
                            // Wait until FullScreenActivity publishes itself, then hand it this ad
                            synchronized(FullScreenActivity.o){
                                // The activity starts while this thread holds
                                // FullScreenActivity.o, so a notify made under that lock cannot
                                // land before wait releases it.
                                a.startActivity(intent);
                                FullScreenActivity.o.wait();
                                if(FullScreenActivity.fsa != null){
                                    fsa = FullScreenActivity.fsa;
                                    FullScreenActivity.fsa.iad = InterstitialAd.this;
                                    // Wakes a thread waiting on the same lock, after iad has been
                                    // set.
                                    FullScreenActivity.o.notify();
                                }else{
                                    if(cb!=null)
                                        cb.callback("ActivityException", "Error! A bridge has been reverted with null-pointer object");
                                }
                            }
                        }catch(ActivityNotFoundException e){
                            if(cb!=null)
                                cb.callback("ActivityException", "Main activity not found!");
                        }catch(InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                })).start();
                   }
                if(key.equals("AdError")){
                    // fsa stays null if no activity was attached, and then nothing is finished.
                    if(fsa!=null){
                        fsa.finish();
                    }
                }
                if(key.equals("AdClose")){
                    if(fsa!=null){
                        fsa.finish();
                    }
                }
                if(key.equals("AdClickThru")){
                    if(fsa!=null){
                        fsa.finish();
                    }
                }


            
            }
        });
        ad.init();
    }

    /**
     * Replaces the receiver of all forwarded events; null stops forwarding.
     */
    public void setCallback(Callback cb){
        this.cb=cb;
    }

    public void startAd(){
        (new Thread(new Runnable(){
            public void run(){
                synchronized(o){
                    // If the ad has already loaded, it starts at once. An interrupt is swallowed,
                    // and the ad is still started.
                    if(!ad.AdvLoaded)
                        try{
                            o.wait();
                        }catch(InterruptedException ie){
                        }
                    ad.api("startAd");
                }
            }
        })).start();
       
    }
}
