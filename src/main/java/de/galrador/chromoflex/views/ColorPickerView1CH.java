package de.galrador.chromoflex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view to pick the level of a single channel with one slider from black to white. The level,
 * 0 to 255, travels in the red of the colour.
 */
public class ColorPickerView1CH extends View {

	private final static float BORDER_WIDTH_PX = 1;

	/**
	 * These sizes are in dp until init multiplies them by the density; init runs once per
	 * instance.
	 */
	private float ROUNDNESS = 2;

	private float RECTANGLE_TRACKER_OFFSET = 2;
	private float PANEL_HEIGHT = 40;

	private float PANEL_SPACING = 25;
	/**
	 * Static, so it is shared by every instance; each init overwrites it.
	 */
	private static float mDensity = 1f;

	private Paint mBorderPaint;
	private Paint mTrackerPaint;
	private Paint mPanelPaint;

	private RectF mDrawingRect;
	private RectF mPanelRect;

	// The colour last given; the slider replaces only its red.
	private int mColor = 0xff000000;
	/**
	 * Never changed by the slider; it is only handed back to the listener.
	 */
	private int mWhite = 0;

	private float mDrawingOffset;
	private int mSliderTrackerColor = 0xff1c1c1c;
	private int mBorderColor = 0xff6E6E6E;

	private OnColorChangedListener mListener;

	private Point mStartTouchPoint = null;

	public interface OnColorChangedListener {
		void onColorChanged(int color, int white);
	}

	public ColorPickerView1CH(Context context) {
		this(context, null);
	}

	public ColorPickerView1CH(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerView1CH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {

		mDensity = getContext().getResources().getDisplayMetrics().density;

		RECTANGLE_TRACKER_OFFSET *= mDensity;
		PANEL_HEIGHT *= mDensity;
		PANEL_SPACING *= mDensity;
		ROUNDNESS *= mDensity;

		// Room for the tracker, which reaches past the panel's top and bottom.
		mDrawingOffset = Math.max(RECTANGLE_TRACKER_OFFSET, BORDER_WIDTH_PX * mDensity) * 1.5f;

		mBorderPaint = new Paint();
		mPanelPaint = new Paint();
		mPanelPaint.setAntiAlias(true);

		mTrackerPaint = new Paint();
		mTrackerPaint.setStyle(Paint.Style.STROKE);
		mTrackerPaint.setStrokeWidth(2f * mDensity);
		mTrackerPaint.setAntiAlias(true);
		setSliderTrackerColor(mSliderTrackerColor);

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Padding and margins can leave no room; nothing is drawn then.
		if (mDrawingRect.width() <= 0 || mDrawingRect.height() <= 0) {
			return;
		}

		RectF rect = mPanelRect;

		mBorderPaint.setColor(mBorderColor);
		// The border is a rect one px larger on each side, drawn behind the panel. BORDER_WIDTH_PX
		// is not scaled by density.
		RectF borderRect = new RectF(rect.left - BORDER_WIDTH_PX, rect.top - BORDER_WIDTH_PX,
				rect.right + BORDER_WIDTH_PX, rect.bottom + BORDER_WIDTH_PX);
		canvas.drawRoundRect(borderRect, ROUNDNESS, ROUNDNESS, mBorderPaint);

		// Black at the left edge to white at the right, matching the level the touch mapping
		// gives.
		mPanelPaint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.top,
				0xff000000, 0xffffffff, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(rect, ROUNDNESS, ROUNDNESS, mPanelPaint);

		// Example: panel width 200 and red 128 put the tracker at left + 100.4.
		float x = rect.width() * Color.red(mColor) / 255.0f + rect.left;
		float h2 = 2 * mDensity;
		RectF r = new RectF(x - h2, rect.top - RECTANGLE_TRACKER_OFFSET, x + h2,
				rect.bottom + RECTANGLE_TRACKER_OFFSET);
		// The corner radius 2 here is in px, not scaled.
		canvas.drawRoundRect(r, 2, 2, mTrackerPaint);
	}

	/**
	 * Maps an x coordinate to 0..255, clamping positions outside the rect.
	 */
	private int pointToLevel(int x, RectF rect) {

		int width = (int) rect.width();

		// Clamped so the result stays within 0..255.
		if (x < rect.left) {
			x = 0;
		} else if (x > rect.right) {
			x = width;
		} else {
			x = x - (int) rect.left;
		}

		// Integer division truncates, so only the right edge gives 255. Example: width 200 and
		// offset 100 give 255 × 100 / 200 = 127.
		return (255 * x) / width;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean update = false;

		switch (event.getAction()) {

			// The gesture moves the slider only when it started on the slider's row.
			case MotionEvent.ACTION_DOWN:
				// Only the y of the start point is used, to decide whether the gesture belongs to
				// the slider.
				mStartTouchPoint = new Point((int) event.getX(), (int) event.getY());
				update = moveTrackerIfNeeded(event);
				break;

			case MotionEvent.ACTION_MOVE:
				update = moveTrackerIfNeeded(event);
				break;

			case MotionEvent.ACTION_UP:
				mStartTouchPoint = null;
				break;
		}

		if (update) {

			if (mListener != null) {
				// The listener gets the colour with only its red replaced, plus the white as it
				// was given.
				mListener.onColorChanged(mColor, mWhite);
			}

			invalidate();
			return true;
		}

		// Touches that move nothing go to the default handling.
		return super.onTouchEvent(event);
	}

	private boolean moveTrackerIfNeeded(MotionEvent event) {

		if (mStartTouchPoint == null || mPanelRect == null
				|| !mPanelRect.contains(mPanelRect.centerX(), mStartTouchPoint.y)) {
			return false;
		}

		int level = pointToLevel((int) event.getX(), mPanelRect);
		// 0xff00ffff clears bits 16–23, the red, and keeps alpha, green and blue. Example: level
		// 100 sets red to 0x64.
		mColor = (mColor & 0xff00ffff) | (level << 16);

		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// With no width limit the view asks for 200 dp.
			width = (int) (200 * mDensity);
		}

		// One panel with the spacing above and below it.
		int height = (int) (2 * PANEL_SPACING + PANEL_HEIGHT);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

		super.onSizeChanged(width, height, oldWidth, oldHeight);

		mDrawingRect = new RectF();
		// 20 dp of extra margin on each side, beyond the padding and the tracker room.
		mDrawingRect.left = mDrawingOffset + getPaddingLeft() + 20 * mDensity;
		mDrawingRect.right = width - mDrawingOffset - getPaddingRight() - 20 * mDensity;
		// The panel starts half a spacing below the top.
		mDrawingRect.top = mDrawingOffset + getPaddingTop() + PANEL_SPACING / 2;
		mDrawingRect.bottom = height - mDrawingOffset - getPaddingBottom();

		// The panel is PANEL_HEIGHT tall including its border and sits at the top of the drawing
		// rect, whatever the rect's height.
		mPanelRect = new RectF(mDrawingRect.left + BORDER_WIDTH_PX, mDrawingRect.top + BORDER_WIDTH_PX,
				mDrawingRect.right - BORDER_WIDTH_PX, mDrawingRect.top + PANEL_HEIGHT - 2 * BORDER_WIDTH_PX);
	}

	/**
	 * Set a OnColorChangedListener to get notified when the level selected by the user has
	 * changed.
	 */
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
		invalidate();
	}

	public int getBorderColor() {
		return mBorderColor;
	}

	/**
	 * Set the colour the view should show; its red is the slider's level.
	 * 
	 * @param white
	 *            Handed back unchanged with each change.
	 * @param callback
	 *            If you want to get a callback to
	 *            OnColorChangedListener.onColorChanged().
	 */
	public void setColor(int color, int white, boolean callback) {

		mColor = color;
		mWhite = white;

		if (callback && mListener != null) {
			// Passing false lets a caller set a colour it received without echoing it back.
			mListener.onColorChanged(mColor, mWhite);
		}

		invalidate();
	}

	/**
	 * The distance from the side of the panel to the side of the view, minus padding, so that
	 * panels below can line up with it.
	 */
	public float getDrawingOffset() {
		return mDrawingOffset;
	}

	public void setSliderTrackerColor(int color) {
		mSliderTrackerColor = color;
		mTrackerPaint.setColor(mSliderTrackerColor);
		invalidate();
	}

}
