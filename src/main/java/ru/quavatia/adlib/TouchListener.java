/*
 * Consumes move events so the ad page cannot be scrolled or dragged, while taps still reach the
 * WebView.
 */
package ru.quavatia.adlib;

import android.view.MotionEvent;
import android.view.View;

class TouchListener implements View.OnTouchListener {

    final AdView adView;

    TouchListener(AdView adview) {
        this.adView = adview;
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return false;
    }
}
