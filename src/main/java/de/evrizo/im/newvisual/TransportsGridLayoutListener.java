/*
 * Resizes a GridView once, after its first global layout, to the width of all items of the
 * fragment's transportGridAdapter placed side by side.
 */
package de.evrizo.im.newvisual;

import android.view.ViewTreeObserver;
import android.widget.GridView;

class TransportsGridLayoutListener 
		implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final GridView transportsGridView;
	final AccountsFragment	fragment;
	final int columnWidth;
	
	TransportsGridLayoutListener(AccountsFragment fragment, GridView transportsGridView, int columnWidth) {
		this.fragment = fragment;
		this.transportsGridView = transportsGridView;
		this.columnWidth = columnWidth;
	}
	
	@Override
	public void onGlobalLayout() {
		if (transportsGridView != null) {
			// Removed first so the resize runs only once.
			transportsGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
			// For example, 5 items at columnWidth 80 give a width of 400.
			int totalWidth = fragment.transportGridAdapter.getCount() * columnWidth;
			transportsGridView.getLayoutParams().width = totalWidth;
			transportsGridView.requestLayout();
		}
	}

}
