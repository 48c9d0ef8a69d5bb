/*
 * Grid view that measures itself to the total height of its content and records that height in its
 * layout params.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * GridView that takes the full height of its content instead of scrolling
 */
public class NonExpandableGridView extends GridView {

    public NonExpandableGridView(Context context) {
        super(context);
    }

    public NonExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonExpandableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits the MeasureSpec size bits, since
        // the top two bits hold the mode. AT_MOST with it lets the grid take as much height as its
        // rows need.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }

}
