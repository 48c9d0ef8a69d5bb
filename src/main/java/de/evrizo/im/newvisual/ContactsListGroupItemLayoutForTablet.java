/*
 * A RelativeLayout for tablet contact-list group rows that positions the chat_shadow drawable as a
 * strip along its right edge. The strip is as wide as the drawable's minimum width and spans the
 * full height of the view. Each constructor loads the drawable through init, and onSizeChanged
 * recomputes the bounds on every resize.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.impluslite.R;

public class ContactsListGroupItemLayoutForTablet extends RelativeLayout {

    /**
     * 204 is only a starting value; init replaces it with the drawable's minimum width.
     */
    private int mOverlaySize = 204;

    private Drawable mCurrentArrow;

    private RectF mOverlayPos;

    public ContactsListGroupItemLayoutForTablet(Context context) {
        super(context);
        init(context);
    }

    public ContactsListGroupItemLayoutForTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContactsListGroupItemLayoutForTablet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        mCurrentArrow = IMplusApp.getInstance().getResources().getDrawable(R.drawable.chat_shadow);
        mOverlaySize = mCurrentArrow.getMinimumWidth();
        mOverlayPos = new RectF();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The strip is anchored to the right edge: a 20-pixel-wide drawable in a view 300 wide
        // gets left 280 and right 300, with top 0 and bottom at the full height.
        mOverlayPos.left = w - mOverlaySize;
        mOverlayPos.right = w;
        mOverlayPos.top = 0;
        mOverlayPos.bottom = h;
        if (mCurrentArrow != null) {
            mCurrentArrow.setBounds((int) mOverlayPos.left, (int) mOverlayPos.top, (int) mOverlayPos.right, (int) mOverlayPos.bottom);
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }
}
