/*
 * On each measure pass, compares the window's visible display frame with the height this layout is
 * given and reports to a listener whether the soft keyboard is shown. It then measures normally.
 */
package de.evrizo.im.newvisual.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.evrizo.im.util.Logger;

	public class LinearLayoutFixed extends LinearLayout {
		
		/**
		 * Reused on every measure pass instead of allocating a new Rect during layout.
		 */
		private final Rect rect = new Rect();
		
		private ISoftKeyboardListener listener;
		
		public LinearLayoutFixed(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public void setListener(ISoftKeyboardListener listener) {
			this.listener = listener;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (isInEditMode()) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			try {
				final int actualHeight = View.MeasureSpec.getSize(heightMeasureSpec);

				// The view's context must be an Activity. Any exception here is caught below, and
				// only the keyboard report is then skipped.
				final Activity activity = (Activity) getContext();
				if (activity != null) {
					rect.setEmpty();
					
					activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					
					final int top = rect.top;
					
					final int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
					// The difference is the screen height minus the visible frame's top and the
					// given height. For example, a 1920 screen, a top of 72 and a given height of
					// 1000 give 848, which is above 128, so true is reported.
					final int heightDifference = screenHeight - top - actualHeight;
					
					if (listener != null) {
						listener.onSoftKeyboardShown(heightDifference > 128);
					}
				}
			} catch (Exception e) {
				Logger.w("Error in LinearLayoutFixed.onMeasure()", e);
			}
			// Still runs after a caught exception, so only the report is lost and not the
			// measurement.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		
		public interface ISoftKeyboardListener {
			public void onSoftKeyboardShown(boolean isShown);
		}
	}
