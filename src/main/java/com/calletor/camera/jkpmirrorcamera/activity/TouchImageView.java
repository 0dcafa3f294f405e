/*
 * Keeps zoom and pan in one Matrix applied through setImageMatrix. A pinch scales around the
 * gesture focus, clamped between the fitted size and maxZoom. A one-finger drag pans only while
 * zoomed in. After every change, keepInside() shifts the image back so it stays centred or covers
 * the edges. A confirmed single tap posts MSG_TOGGLE_BUTTONS to the activity's handler. A new
 * bitmap or a new view size resets to the fitted image.
 */
package com.calletor.camera.jkpmirrorcamera.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The paused screen's image: pinch zooms up to maxZoom, a drag pans while zoomed, and a single
 * tap asks the activity to show or hide the paused screen's buttons. The zoom and pan live in
 * the image matrix, so the view draws what it shows.
 */
public class TouchImageView extends ImageView
{
	MainActivity mainActivity ;
	Matrix imageMatrix = new Matrix() ;
	/**
	 * Scale relative to the fitted image; 1 means fitted.
	 */
	float zoom = 1f ;
	/**
	 * With the default of 1, pinching has no effect until setMaxZoom() raises it.
	 */
	float maxZoom = 1f ;
	float lastX ;
	float lastY ;
	ScaleGestureDetector scaleDetector ;
	GestureDetector tapDetector ;

	public TouchImageView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet) ;
		// MATRIX is needed for setImageMatrix() to take effect.
		setScaleType(ScaleType.MATRIX) ;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// For example, with zoom 2, a scale factor of 1.5 and maxZoom 2.5, the new zoom is
				// min(2.5, 3) = 2.5. The matrix is then scaled by 2.5 / 2 = 1.25 around the focus
				// point.
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor())) ;
				imageMatrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY()) ;
				zoom = newZoom ;
				keepInside() ;
				return true ;
			}
		}) ;
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (mainActivity != null)
					mainActivity.messageHandler.obtainMessage(MainActivity.MSG_TOGGLE_BUTTONS).sendToTarget() ;
				return true ;
			}
		}) ;
	}

	public void setMainActivity(MainActivity activity)
	{
		mainActivity = activity ;
	}

	public void setMaxZoom(float max)
	{
		maxZoom = max ;
	}

	public void resetZoom()
	{
		zoom = 1f ;
		fitImage() ;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		super.setImageBitmap(bitmap) ;
		// A new image starts fitted, dropping any zoom from the previous one.
		resetZoom() ;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh) ;
		// Fitting needs the view's size, so it is redone whenever the size changes.
		resetZoom() ;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Disabled while the paused screen is being set up or taken down.
		if (!isEnabled())
			return false ;

		// Both detectors see every event, so a pinch and a tap are tracked at the same time.
		scaleDetector.onTouchEvent(event) ;
		tapDetector.onTouchEvent(event) ;

		// Pans by the move since the last event. A move during a pinch is ignored because the
		// scale detector already moved the image.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && zoom > 1f)
		{
			imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY) ;
			keepInside() ;
		}
		// Updated on every event, including the touch-down, so the first move's offset is measured
		// from where the finger landed.
		lastX = event.getX() ;
		lastY = event.getY() ;
		return true ;
	}

	// Fits the whole image in the view, centred.
	void fitImage()
	{
		Drawable drawable = getDrawable() ;
		// Without a drawable or before layout, the matrix stays at identity.
		imageMatrix.reset() ;
		if (drawable != null && getWidth() > 0 && getHeight() > 0)
		{
			RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) ;
			RectF target = new RectF(0, 0, getWidth(), getHeight()) ;
			imageMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER) ;
		}
		setImageMatrix(imageMatrix) ;
	}

	// A pan or zoom never uncovers more of the view than the fitted image left uncovered.
	void keepInside()
	{
		Drawable drawable = getDrawable() ;
		if (drawable == null)
			return ;
		RectF shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()) ;
		imageMatrix.mapRect(shown) ;
		float dx = 0 ;
		float dy = 0 ;
		// A narrower image is centred. For example, with a view 1000 wide and an image 800 wide at
		// left 50, dx = 100 - 50 = 50. A wider image is pulled back so no gap shows at the left or
		// right edge.
		if (shown.width() <= getWidth())
			dx = (getWidth() - shown.width()) / 2 - shown.left ;
		else if (shown.left > 0)
			dx = -shown.left ;
		else if (shown.right < getWidth())
			dx = getWidth() - shown.right ;
		// The same rule applied to the vertical axis.
		if (shown.height() <= getHeight())
			dy = (getHeight() - shown.height()) / 2 - shown.top ;
		else if (shown.top > 0)
			dy = -shown.top ;
		else if (shown.bottom < getHeight())
			dy = getHeight() - shown.bottom ;
		imageMatrix.postTranslate(dx, dy) ;
		setImageMatrix(imageMatrix) ;
	}
}
