/*
 * Wraps a smiley GridView in a RelativeLayout and draws a preview overlay above the cell the user
 * touches or selects by key. The overlay has a lower drawable framing the cell with the scaled
 * smiley bitmap and an upper drawable above it holding the smiley's name in bold and its code
 * string. onChildViewAdded hooks the grid's touch and key events; these set mSmilesItem from the
 * cell's tag and place both rectangles through onOverlaySizeChanged. While an item is selected,
 * draw invalidates on every pass and moves the overlay to the item's current cell. It drops the
 * selection once that cell extends past the grid's top or bottom.
 */
package de.evrizo.im.newvisual;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.SmileExtendedItem;
import de.evrizo.im.util.managers.SmileysManager;
import de.evrizo.impluslite.R;

import java.util.ArrayList;

public class SmilesExtendedView extends RelativeLayout implements View.OnTouchListener, ViewGroup.OnHierarchyChangeListener {


	/**
	 * Set when a GridView child is added and cleared by any child removal; UpdateSmilesViewXY uses
	 * it without a null check.
	 */
	private GridView mGrid;

	private Drawable mOverlayDrawable;
	private Drawable mOverlayDrawable2;

	/**
	 * Right padding of the layout, added to mGridWidth to bound the upper overlay's right edge.
	 */
	private int parentPadding;

	private int mGridWidth;
	/**
	 * Half the width of the wider text line, measured after drawing, so it affects the next
	 * overlay placement; it starts at 0.
	 */
	private int mThumbW;
	/**
	 * Upper overlay height: two text lines plus 5 px. At 28 px text size this is (28 << 1) + 5 =
	 * 61.
	 */
	private int mThumbH;
	private RectF mOverlayPos;
	private RectF mOverlayPos2;

	private Paint mPaint;

	private SmileExtendedItem mSmilesItem;


	public SmilesExtendedView(Context context) {
		super(context);
		init(context);
	}

	public SmilesExtendedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SmilesExtendedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context ctx) {

		Resources r = IMplusApp.getInstance().getResources();
		mOverlayDrawable = r.getDrawable(R.drawable.smiles_blue_round_back_bottom);
		mOverlayDrawable2 = r.getDrawable(R.drawable.smiles_blue_round_back_top);

		// Lets the framework call draw on this layout; a ViewGroup marked will-not-draw can have
		// its own drawing skipped.
		setWillNotDraw(false);
		setOnHierarchyChangeListener(this);
		mOverlayPos = new RectF();
		mOverlayPos2 = new RectF();

		int textSize = 14;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// Converts 14 dp to pixels; mThumbH is derived from this pixel size.
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, r.getDisplayMetrics());
		mPaint.setTextSize(textSize);
		mThumbH = (textSize << 1) + 5;
		mThumbW = 0;
	}

	/**
	 * Drawing after super.draw puts the overlay over the grid, and invalidating on each pass keeps
	 * it redrawn while a selection exists.
	 */
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mSmilesItem != null) {
			super.invalidate();
			if (!UpdateSmilesViewXY()) {
				return;
			}
			mOverlayDrawable.draw(canvas);
			mOverlayDrawable2.draw(canvas);
			final float descent = mPaint.descent();
			final RectF pos = mOverlayPos2;

			// smile name and code above the selected smile
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			String mLine1 = mSmilesItem.getSmileItem().getName();
			String mLine2 = mSmilesItem.getCodeString();
			// Both lines are centred on the upper rect; their baselines sit one and two text sizes
			// below its top, minus the descent, plus 2.
			canvas.drawText(mLine1, (int) (pos.left + pos.right) / 2, (int) (pos.top + mPaint.getTextSize()) - descent + 2, mPaint);

			mPaint.setTypeface(Typeface.DEFAULT);
			canvas.drawText(mLine2, (int) (pos.left + pos.right) / 2, (int) (pos.top + 2 * mPaint.getTextSize()) - descent + 2, mPaint);

			Bitmap b = SmileysManager.loadAndScaleSmileyBitmapByResId(mSmilesItem.getSmileItem().getResid());

			if (b != null) {
				int bh = b.getHeight();
				int bw = b.getWidth();
				// The bitmap is placed in the lower rect, below the 5 px strip that this rect
				// extends above the cell.
				canvas.drawBitmap(b, mOverlayPos.left + ((mOverlayPos.width() - bh) / 2), mOverlayPos.top + 5 + (((mOverlayPos.height() - 5) - bw) / 2), mPaint);
			}

			int descr1 = (int) mPaint.measureText(mLine1);
			int descr2 = (int) mPaint.measureText(mLine2);
			// With text widths 120 and 80, mThumbW becomes 60, and the upper rect then extends 60
			// px past each side of the cell.
			mThumbW = descr1 > descr2 ? descr1 >> 1 : descr2 >> 1;
		}
	}

	/**
	 * Takes the cell's edges in this layout's coordinates, in the order top, bottom, left, right.
	 * The upper rect is clamped to x = 5 on the left and to mGridWidth + parentPadding - 5 on the
	 * right. For a cell left of 30 with mThumbW 60, 30 - 60 < 0 gives a left edge of 5.
	 */
	protected void onOverlaySizeChanged(int top, int bottom, int left, int right) {
		RectF pos2 = mOverlayPos2;
		pos2.left = left - mThumbW < 0 ? 5 : (left - mThumbW);
		pos2.right = right + mThumbW > mGridWidth + parentPadding ? mGridWidth + parentPadding - 5 : (right + mThumbW);
		pos2.top = top - mThumbH;
		pos2.bottom = top;
		RectF pos = mOverlayPos;
		pos.left = left;
		pos.right = right;
		pos.top = top - 5;
		pos.bottom = bottom;
		mOverlayDrawable2.setBounds((int) pos2.left, (int) pos2.top, (int) pos2.right, (int) pos2.bottom);
		mOverlayDrawable.setBounds((int) pos.left, (int) pos.top, (int) pos.right, (int) pos.bottom);
	}

	/**
	 * Both listeners return false, so the grid still handles the key or touch itself.
	 */
	public void onChildViewAdded(View parent, View child) {
		if (child instanceof GridView) {
			parentPadding = parent.getPaddingRight();
			mGrid = (GridView) child;
			mGrid.setOnTouchListener(this);
			mGrid.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					View smileView = mGrid.getSelectedView();
					if (smileView != null) {
						mSmilesItem = (SmileExtendedItem) smileView.getTag();
						onOverlaySizeChanged(smileView.getTop() + v.getTop(), smileView.getBottom() + v.getTop(), smileView.getLeft() + v.getLeft(), smileView.getRight() + v.getLeft());
						invalidate();
						return false;
					}
					return false;
				}
			});
		}
	}

	public void onChildViewRemoved(View parent, View child) {
		mGrid = null;
	}

	public boolean onTouch(View v, MotionEvent event) {
		drawSmileView(v, event);
		return false;
	}

	/**
	 * Finds the touchable whose tag is the selected item by identity. If that cell extends above
	 * or below the grid, it clears the selection and returns false, so no overlay is drawn. If no
	 * cell matches, it returns true and the previous bounds stay.
	 */
	private boolean UpdateSmilesViewXY() {
		ArrayList<View> views = mGrid.getTouchables();
		for (int i = 0; i < views.size(); i++) {
			View smileView = views.get(i);
			if (smileView.getTag() == mSmilesItem) {
				if (smileView.getTop() < 0 || smileView.getBottom() > mGrid.getHeight()) {
					mSmilesItem = null;
					return false;
				}
				mGridWidth = mGrid.getRight();
				onOverlaySizeChanged(smileView.getTop() + mGrid.getTop(), smileView.getBottom() + mGrid.getTop(), smileView.getLeft() + mGrid.getLeft(), smileView.getRight() + mGrid.getLeft());
			}
		}
		return true;
	}

	private void drawSmileView(View v, MotionEvent event) {
		// Hit-tests each touchable against the touch point in the grid's coordinates, then offsets
		// the cell by the grid's position to place the overlay in this layout.
		ArrayList<View> views = v.getTouchables();
		for (int i = 0; i < views.size(); i++) {
			View smileView = views.get(i);
			if (smileView.getTop() < event.getY() && smileView.getBottom() > event.getY() && smileView.getLeft() < event.getX() && smileView.getRight() > event.getX()) {
				mSmilesItem = (SmileExtendedItem) smileView.getTag();
				onOverlaySizeChanged(smileView.getTop() + v.getTop(), smileView.getBottom() + v.getTop(), smileView.getLeft() + v.getLeft(), smileView.getRight() + v.getLeft());
				invalidate();
			}
		}
	}
}
