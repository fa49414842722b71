/*
 * Keeps one Matrix as the whole view state. fitImage resets it whenever the drawable or the view
 * size changes, the scale detector multiplies into it and touch moves translate it. Each change
 * ends in fixTranslation, which pushes the matrix back into the view. mZoom tracks the product of
 * the pinch factors, so the clamp to 1..4 applies to the total and not to each gesture step.
 */
package com.telvavo.common.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image fills the view (cropped, centred) and can be pinch zoomed and dragged.
 * Everything lives in the image matrix: its translation is where the image's top left sits in the
 * view, and the image always covers the view, so the translation is never positive.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private Matrix mMatrix = new Matrix();
	/**
	 * Zoom relative to the fitted scale; the matrix scale is this times the fit factor.
	 */
	private float mZoom = 1f;
	private float mLastX, mLastY;
	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The clamp works on the running total. At mZoom 3.5 a pinch factor of 1.5 would
				// give 5.25, so zoom becomes 4 and the matrix is scaled by 4 / 3.5, about 1.14,
				// around the fingers' focus.
				float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
				float factor = zoom / mZoom;
				mZoom = zoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	/**
	 * The zoom over the fitted size: 1 when fitted, up to 4.
	 */
	public float getCurrentZoom() {
		return mZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// Drags follow the centre of the fingers still down, so a finger coming or going does not
		// make the image jump.
		int action = event.getActionMasked();
		// On ACTION_POINTER_UP the lifting finger is still in the event, so it is left out. Every
		// other action counts all pointers, and n is at least one because a pointer-up event
		// always carries two or more pointers.
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				x += event.getX(i);
				y += event.getY(i);
				n++;
			}
		}
		x /= n;
		y /= n;
		// DOWN and POINTER events only reset the last centre below, so the first MOVE after a
		// finger change moves by the change since that moment.
		if (action == MotionEvent.ACTION_MOVE && getDrawable() != null) {
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			fixTranslation();
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	/**
	 * Scales the image to cover the view and centres it; the zoom goes back to 1.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// mMatrix is null when ImageView's own constructor sets a drawable from XML, because field
		// initialisers run after super; onSizeChanged fits the image later.
		if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// The larger ratio makes the image cover both axes. A 500x1000 image in a 1000x1000 view
		// gets scale 2, becomes 1000x2000 and is moved up by 500.
		float scale = Math.max(getWidth() * 1.0F / d.getIntrinsicWidth(), getHeight() * 1.0F / d.getIntrinsicHeight());
		mZoom = 1f;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
		setImageMatrix(mMatrix);
	}

	/**
	 * Moves the image back so that it covers the view on both axes.
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		float[] values = new float[9];
		mMatrix.getValues(values);
		// The shown size is the intrinsic size times the matrix scale, so the bounds use the
		// zoomed size.
		float dx = fix(values[Matrix.MTRANS_X], getWidth(), d.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
		float dy = fix(values[Matrix.MTRANS_Y], getHeight(), d.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	private float fix(float trans, float viewSize, float contentSize) {
		// Content no larger than the view is centred: with view 100, content 80 and trans 0, the
		// shift is 10.
		if (contentSize <= viewSize) {
			return (viewSize - contentSize) / 2 - trans;
		}
		// Larger content is clamped so its edges stay at or past the view's edges. With view 100
		// and content 150, trans 10 is pulled back to 0, a shift of -10, and trans -70 is pulled
		// to -50, a shift of 20.
		return Math.min(0, Math.max(viewSize - contentSize, trans)) - trans;
	}
}
