package de.evrizo.im.newvisual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture with rounded corners of the given radius. A radius of half
 * the view's side (SettingsManager.gerAvatarRadius with round avatars on) draws the avatar as a
 * circle; a radius of 0 draws it as a plain ImageView does.
 */
public class CircleImageView extends ImageView {

	private float cornerRadius = 0f;

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	private final RectF drawRect = new RectF();
	private final RectF bitmapRect = new RectF();
	private final Path clipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(float radius) {
		if (cornerRadius != radius) {
			cornerRadius = radius;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (cornerRadius <= 0f || drawable == null) {
			super.onDraw(canvas);
			return;
		}

		// the area the picture takes in the view: its bounds mapped by the image matrix, within
		// the padding
		drawRect.set(drawable.getBounds());
		getImageMatrix().mapRect(drawRect);
		drawRect.offset(getPaddingLeft(), getPaddingTop());
		if (!drawRect.intersect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom())) {
			return;
		}

		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		if (bitmap != null) {
			// the bitmap's pixels scaled to the drawable's bounds, then placed as the ImageView
			// places the drawable
			bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF bounds = new RectF(drawable.getBounds());
			shaderMatrix.setRectToRect(bitmapRect, bounds, Matrix.ScaleToFit.FILL);
			shaderMatrix.postConcat(getImageMatrix());
			shaderMatrix.postTranslate(getPaddingLeft(), getPaddingTop());

			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(shaderMatrix);
			bitmapPaint.setShader(shader);
			canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
		} else {
			// any other drawable is drawn as usual inside a rounded clip
			clipPath.reset();
			clipPath.addRoundRect(drawRect, cornerRadius, cornerRadius, Path.Direction.CW);
			int saved = canvas.save();
			canvas.clipPath(clipPath);
			super.onDraw(canvas);
			canvas.restoreToCount(saved);
		}
	}
}
