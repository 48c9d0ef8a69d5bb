/*
 * A row of small dots, one per dialog, with the active dialog's dot painted in a different color.
 * Callers set the count and a 1-based active position; onMeasure sizes the view to fit the dots
 * exactly and onDraw paints them left to right. Dot size and gap are 5 units scaled by
 * IMplusApp.RESDENSITY and truncated to int, so a density of 1.5 gives 7 pixels.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.impluslite.R;

public class DialogListPosition extends View {

    /**
     * Reused on every draw instead of allocating a rectangle per dot.
     */
    private final RectF rectF = new RectF();
    private static final int paddingLeft = (int) (5 * IMplusApp.RESDENSITY);
    private static final int circleHeight = (int) (5 * IMplusApp.RESDENSITY);
    private static final int circleWidth = (int) (5 * IMplusApp.RESDENSITY);

    private Paint active;
    private Paint unactive;

    private int countDialogs = 0;
    private int activePosition = 0;

    public DialogListPosition(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Resources res = IMplusApp.getInstance().getResources();
        active = new Paint(Paint.ANTI_ALIAS_FLAG);
        unactive = new Paint(Paint.ANTI_ALIAS_FLAG);
        active.setColor(res.getColor(R.color.list_circle_active));
        unactive.setColor(res.getColor(R.color.list_circle_unactive));
    }

    /**
     * Unlike View.getDefaultSize, AT_MOST clamps the desired size rather than taking the whole
     * limit: desired 40 with a limit of 30 gives 30, desired 20 gives 20.
     */
    public static int getDefaultSize(int mDesired, int measSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measSpec);
        int specSize = MeasureSpec.getSize(measSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED: {
                // No constraint, use the desired size
                result = mDesired;
                break;
            }
            case MeasureSpec.AT_MOST: {
                // We're told how big to be up to a max
                result = (mDesired > specSize) ? specSize : mDesired;
                break;
            }
            case MeasureSpec.EXACTLY: {
                // We're told how big to be
                result = specSize;
                break;
            }
            default:
                result = specSize;
                break;
        }
        return result;
    }

    public void setNumberOfDialogs(int count, int currentPosition) {
        // Positions are 1-based. Invalid input is ignored without any change, so (3, 0) or (0, 0)
        // keeps the previous state and the count can never be reset to 0 through this method.
        if (currentPosition > 0 && currentPosition <= count && count > 0) {
            countDialogs = count;
            activePosition = currentPosition;
            // requestLayout is needed because the width depends on the count; setActivePosition
            // only invalidates because the size does not change.
            requestLayout();
            invalidate();
        }
    }

    public void setActivePosition(int currentActivePosition) {
        if (currentActivePosition > 0 && currentActivePosition <= countDialogs) {
            activePosition = currentActivePosition;
            invalidate();
        }
    }

    public int getNumberOfDialogs() {
        return countDialogs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = 0;
        // Counting from 1 matches the 1-based activePosition.
        for (int i = 1; i <= countDialogs; i++) {
            rectF.set(left, 0, left + circleWidth, 0 + circleHeight);
            if (activePosition == i) {
                canvas.drawOval(rectF, active);
            } else {
                canvas.drawOval(rectF, unactive);
            }
            // With a density of 2, dots are 10 wide with gaps of 10, so their left edges fall at
            // 0, 20 and 40.
            left = left + paddingLeft + circleWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In the layout editor, default View measuring is used instead.
        if (!isInEditMode()) {
            int width = 0;
            int height = 0;
            if (countDialogs > 0) {
                // With no trailing gap: 3 dots at density 1 give 3*5 + 2*5 = 25 wide and 5 high;
                // zero dots measure 0 by 0.
                width = (countDialogs * circleWidth) + ((countDialogs - 1) * paddingLeft);
                height = circleHeight;
            }
            setMeasuredDimension(getDefaultSize(width, widthMeasureSpec), getDefaultSize(height, heightMeasureSpec));
        } else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
