/*
 * ListView that logs a RuntimeException from touch handling instead of letting it propagate.
 */
package de.evrizo.im.newvisual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import de.evrizo.im.util.Logger;

public class SafeListView extends ListView {

	public SafeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SafeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SafeListView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (RuntimeException e) {
			Logger.w("Error in SafeListView.onTouchEvent()", e);
			
			// Returns true, which reports the event as consumed, so the failed touch is not passed
			// on to parent views.
			return true;
		}
	}
}
