/*
 * Coordinates the "connecting to gate" indicator. It keeps a list of listeners that it tells to
 * start or stop their own animation; on tablet UI it skips this step. It can also show or hide the
 * frame animation and its container layout in a given Activity. A flag records the last start or
 * stop request for callers to query.
 */
package de.evrizo.im.net;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.impluslite.R;

import java.util.Vector;

public class ConnectionToGateManager {
    private final Vector<IConnectionToGate> connectionToGateVector = new Vector<IConnectionToGate>();

    private boolean isAnimation = false;

    /**
     * Null listeners are ignored and duplicates are added only once, so each listener receives a
     * start or stop call a single time.
     */
    public void addConnectionToGateListener(IConnectionToGate listener) {
        if (listener != null) {
            if (!connectionToGateVector.contains(listener))
                connectionToGateVector.addElement(listener);
        }
    }

    public void removeConnectionToGateListener(IConnectionToGate listener) {
        connectionToGateVector.removeElement(listener);
    }

    public void startConnectionToGateProgress() {
        if(IMplusApp.isTabletUI()){
            return;
        }
        int i = 0;
        // The size is re-read on every pass, so a listener removed during the loop does not cause
        // an index past the end.
        while (i < connectionToGateVector.size()) {
            connectionToGateVector.get(i).startConnectionToGateAnimation();
            i++;
        }
    }

    public void stopConnectionToGateProgress() {
        if(IMplusApp.isTabletUI()){
            return;
        }
        int i = 0;
        while (i < connectionToGateVector.size()) {
            connectionToGateVector.get(i).stopConnectionToGateAnimation();
            i++;
        }
    }

    public void startAnimation(final Activity context) {
        // The flag is set before the null check, so it reflects the request even when no Activity
        // is available to show the animation.
        setAnimation(true);

        if (context == null) return;
        showConnectionTogateView(context);

        ImageView bgConnToGate = (ImageView) context.findViewById(R.id.connection_to_gate_view);
        if (bgConnToGate == null) return;

        // The background must be set first, because the AnimationDrawable to start is obtained
        // from the view's background.
        bgConnToGate.setBackgroundResource(R.drawable.connect_to_gate_animation);
        Drawable animConnToGate = bgConnToGate.getBackground();
        if (animConnToGate == null || !(animConnToGate instanceof AnimationDrawable)) return;

        try {
            ((AnimationDrawable) animConnToGate).start();
        } catch (Throwable ex) {
            Logger.e("Error start conn2gate anim", ex);
        }
    }

    /**
     * Only changes visibility when the layout is not already visible. A missing Activity or layout
     * is ignored.
     */
    public void showConnectionTogateView(final Activity context) {
        if (context == null) return;
        LinearLayout layoutConnToGate = (LinearLayout) context.findViewById(R.id.connectionToGateLayout);
        if (layoutConnToGate == null) return;
        if (layoutConnToGate.getVisibility() != View.VISIBLE)
            layoutConnToGate.setVisibility(View.VISIBLE);
    }

    public void stopAnimation(final Activity context) {
        setAnimation(false);

        if (context == null) return;
        ImageView bgConnToGate = (ImageView) context.findViewById(R.id.connection_to_gate_view);
        if (bgConnToGate != null) {
            Drawable animConnToGate = bgConnToGate.getBackground();
            if (animConnToGate != null && animConnToGate instanceof AnimationDrawable) {
                try {
                    ((AnimationDrawable) animConnToGate).stop();
                } catch (Throwable ex) {
                    Logger.e("Error stop conn2gate anim", ex);
                }
            }
        }

        LinearLayout layoutConnToGate = (LinearLayout) context.findViewById(R.id.connectionToGateLayout);
        if (layoutConnToGate == null) return;
        // GONE, rather than INVISIBLE, also removes the indicator's space from the layout.
        layoutConnToGate.setVisibility(View.GONE);
    }

    /**
     * Reports only the last start or stop request, not whether a drawable is actually running.
     */
    public boolean isAnimation() {
        return isAnimation;
    }

    public void setAnimation(boolean animation) {
        isAnimation = animation;
    }
}
