/*
 * An Android view that shows horizontal gradient sliders for the red, green and blue channels and
 * turns touches into channel values from 0 to 255. The constructors run init, which converts the
 * dp sizes to pixels and builds the paints. onSizeChanged then lays out the drawing area and the
 * panel rectangles, which onDraw and the touch code both read. A touch picks a panel by the y of
 * its starting point and then moves that panel's value with each event's x. Listeners get the
 * packed ARGB color together with a separate white value from 0 to 100.
 */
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
 * A view to pick a color with separate red, green and blue sliders.
 */
public class ColorPickerViewRGB3Channel extends View {

	/**
	 * Border thickness in raw pixels; it is not scaled in init and only counts with density inside
	 * calculateRequiredOffset.
	 */
	private final static float BORDER_WIDTH_PX = 1;

	/**
	 * Corner radius in dp, turned into pixels by init so corners look the same at any screen
	 * density.
	 */
	private float ROUNDNESS = 2;

	/**
	 * These sizes start in dp and init multiplies them by density once per instance, so after
	 * construction they hold pixels.
	 */
	private float PALETTE_CIRCLE_TRACKER_RADIUS = 5;
	private float RECTANGLE_TRACKER_OFFSET = 2;
	private float RED_PANEL_HEIGHT = 40;
	private float GREEN_PANEL_HEIGHT = 40;
	private float BLUE_PANEL_HEIGHT = 40;
	private float WHITE_PANEL_HEIGHT = 40;

	private float PANEL_SPACING = 25;
	/**
	 * Static, so every instance shares it; each init overwrites it with the density of its own
	 * context.
	 */
	private static float mDensity = 1f;
	/**
	 * Panel indices stored in mLastTouchedPanel; the literal 4 is used beside them to mean no
	 * panel.
	 */
	private static final int PANEL_RED = 0;
	private static final int PANEL_GREEN = 1;
	private static final int PANEL_BLUE = 2;
	private static final int PANEL_WHITE = 3;

	private Paint mBorderPaint;
	private Paint mRedBorderPaint;
	private Paint mGreenBorderPaint;
	private Paint mBlueBorderPaint;
	private Paint mWhiteBorderPaint;

	private Paint mRedTrackerPaint;
	private Paint mGreenTrackerPaint;
	private Paint mBlueTrackerPaint;
	private Paint mWhiteTrackerPaint;

	private Paint mRedPaint;
	private Paint mGreenPaint;
	private Paint mBluePaint;
	private Paint mWhitePaint;

	private Paint mRedTextPaint;
	private Paint mGreenTextPaint;
	private Paint mBlueTextPaint;
	private Paint mWhiteTextPaint;

	private Shader mRedShader;
	private Shader mGreenShader;
	private Shader mBlueShader;
	private Shader mWhiteShader;

	private RectF mDrawingRect;
	private RectF mRedRect;
	private RectF mGreenRect;
	private RectF mBlueRect;
	private RectF mWhiteRect;

	/**
	 * Red, green and blue hold 0 to 255; mWhite holds the 0 to 100 white value that setColor and
	 * pointToWhite use.
	 */
	private int mRed = 50;
	private int mGreen = 50;
	private int mBlue = 50;
	private int mWhite = 50;
	/**
	 * Touches never change alpha; only setColor sets it, and it is carried into every color that
	 * is reported.
	 */
	private int mAlpha = 255;

	private String mWhiteSliderText = "@id/color_picker_view";

	// 4 means no panel is currently being dragged
	private int mLastTouchedPanel;

	/**
	 * Margin between the view edge and the panels, so trackers drawn past a panel's edges stay
	 * inside the view.
	 */
	private float mDrawingOffset;
	private int mSliderTrackerColor = 0xff1c1c1c;
	private int mBorderColor = 0xff6E6E6E;

	private OnColorChangedListener mListener;

	private boolean mShowWhitePanel = true;

	/**
	 * Where the current gesture began; its y decides the panel, and it is null when no gesture is
	 * active.
	 */
	private Point mStartTouchPoint = null;

	public interface OnColorChangedListener {
		/**
		 * color is packed ARGB; white is the separate 0 to 100 value.
		 */
		void onColorChanged(int color, int white);
	}

	public ColorPickerViewRGB3Channel(Context context) {
		this(context, null);
	}

	public ColorPickerViewRGB3Channel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Every constructor chains to this one, so init runs exactly once per instance.
	 */
	public ColorPickerViewRGB3Channel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	private void init() {

		mLastTouchedPanel = 4;

		// Read before any scaling below, because every following multiplication uses it.
		mDensity = getContext().getResources().getDisplayMetrics().density;

		PALETTE_CIRCLE_TRACKER_RADIUS *= mDensity;
		RECTANGLE_TRACKER_OFFSET *= mDensity;
		WHITE_PANEL_HEIGHT *= mDensity;
		GREEN_PANEL_HEIGHT *= mDensity;
		BLUE_PANEL_HEIGHT *= mDensity;
		RED_PANEL_HEIGHT *= mDensity;
		PANEL_SPACING *= mDensity;

		ROUNDNESS *= mDensity;

		// Must come after the scaling above, since it compares the already scaled tracker sizes.
		mDrawingOffset = calculateRequiredOffset();

		initPaintTools();

		// Focusable in touch mode as well, so the view can take focus from a touch.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	private void initPaintTools() {

		mBorderPaint = new Paint();
		mRedBorderPaint = new Paint();
		mGreenBorderPaint = new Paint();
		mBlueBorderPaint = new Paint();
		mWhiteBorderPaint = new Paint();
		mRedTrackerPaint = new Paint();
		mGreenTrackerPaint = new Paint();
		mBlueTrackerPaint = new Paint();
		mWhiteTrackerPaint = new Paint();
		mRedPaint = new Paint();
		mGreenPaint = new Paint();
		mBluePaint = new Paint();
		mWhitePaint = new Paint();

		mRedPaint.setAntiAlias(true);
		mGreenPaint.setAntiAlias(true);
		mBluePaint.setAntiAlias(true);
		mWhitePaint.setAntiAlias(true);

		mRedTextPaint = new Paint();
		mGreenTextPaint = new Paint();
		mBlueTextPaint = new Paint();
		mWhiteTextPaint = new Paint();

		mWhiteTextPaint.setColor(0xff1c1c1c);
		mWhiteTextPaint.setTextSize(14 * mDensity);
		mWhiteTextPaint.setAntiAlias(true);
		mWhiteTextPaint.setTextAlign(Paint.Align.CENTER);
		mWhiteTextPaint.setFakeBoldText(true);

		mRedTrackerPaint.setColor(mSliderTrackerColor);
		mRedTrackerPaint.setStyle(Paint.Style.STROKE);
		mRedTrackerPaint.setStrokeWidth(2f * mDensity);
		mRedTrackerPaint.setAntiAlias(true);

		mGreenTrackerPaint.setColor(mSliderTrackerColor);
		mGreenTrackerPaint.setStyle(Paint.Style.STROKE);
		mGreenTrackerPaint.setStrokeWidth(2f * mDensity);
		mGreenTrackerPaint.setAntiAlias(true);

		mBlueTrackerPaint.setColor(mSliderTrackerColor);
		mBlueTrackerPaint.setStyle(Paint.Style.STROKE);
		mBlueTrackerPaint.setStrokeWidth(2f * mDensity);
		mBlueTrackerPaint.setAntiAlias(true);

		mWhiteTrackerPaint.setColor(0xffff0000);
		mWhiteTrackerPaint.setStyle(Paint.Style.STROKE);
		mWhiteTrackerPaint.setStrokeWidth(2f * mDensity);
		mWhiteTrackerPaint.setAntiAlias(true);
		// This call sets all four tracker paints, including the white one, to mSliderTrackerColor,
		// so they end up the same color.
		setSliderTrackerColor(mSliderTrackerColor);

	}

	/**
	 * Takes the largest thing that can stick out past a panel and adds half again. Example at
	 * density 2: radius 10, tracker offset 4, border 2, so max is 10 and the offset is 15 px.
	 */
	private float calculateRequiredOffset() {
		float offset = Math.max(PALETTE_CIRCLE_TRACKER_RADIUS, RECTANGLE_TRACKER_OFFSET);
		offset = Math.max(offset, BORDER_WIDTH_PX * mDensity);

		return offset * 1.5f;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// mDrawingRect comes from onSizeChanged, so drawing relies on layout having run first; an
		// empty area draws nothing.
		if (mDrawingRect.width() <= 0 || mDrawingRect.height() <= 0) {
			return;
		}

		drawRedPanel(canvas);
		drawGreenPanel(canvas);
		drawBluePanel(canvas);
	}

	/**
	 * Places a 0 to 255 value linearly across the panel width. Example: left 10 and width 200 give
	 * x 210 for 255 and x 110 for 128 (10 + 100.39, truncated).
	 */
	private Point colorToPoint(int color, RectF rect) {

		float width = rect.width();

		Point p = new Point();

		p.x = (int) (width * color / 255.0f + rect.left);
		p.y = (int) rect.top;

		return p;
	}

	/**
	 * The inverse of colorToPoint. Touches left of the panel clamp to 0 and right of it to 255,
	 * and integer division truncates. Example: left 10, width 200: x 5 gives 0, x 110 gives
	 * 25500/200 = 127, x 300 gives 255.
	 */
	private int pointToColor(int x, RectF rect) {

		int width = (int) rect.width();

		if (x < rect.left) {
			x = 0;
		} else if (x > rect.right) {
			x = width;
		} else {
			x = x - (int) rect.left;
		}

		return (255 * x) / width;
	}

	/**
	 * Same as colorToPoint but on a 0 to 100 scale.
	 */
	private Point whiteToPoint(int color, RectF rect) {

		float width = rect.width();

		Point p = new Point();

		p.x = (int) (width * color / 100.0f + rect.left);
		p.y = (int) rect.top;

		return p;
	}

	/**
	 * Clamped like pointToColor, scaled to 100. Example: left 10, width 200, x 110 gives 10000/200
	 * = 50.
	 */
	private int pointToWhite(int x, RectF rect) {
		int width = (int) rect.width();

		if (x < rect.left) {
			x = 0;
		} else if (x > rect.right) {
			x = width;
		} else {
			x = x - (int) rect.left;
		}

		return (100 * x) / width;
	}

	/**
	 * Draws in three layers: a rectangle in the border color, the gradient panel on top of it, and
	 * then the tracker. The gradient is rebuilt on each draw, so it always matches the current
	 * panel rectangle.
	 */
	private void drawRedPanel(Canvas canvas) {

		RectF rect = mRedRect;

		mRedBorderPaint.setColor(mBorderColor);

		RectF mBorderRect = new RectF();

		// Growing the rectangle by one pixel on each side leaves a one-pixel ring of border color
		// visible around the gradient.
		mBorderRect.left = rect.left - BORDER_WIDTH_PX;
		mBorderRect.top = rect.top - BORDER_WIDTH_PX;
		mBorderRect.bottom = rect.bottom + BORDER_WIDTH_PX;
		mBorderRect.right = rect.right + BORDER_WIDTH_PX;

		canvas.drawRoundRect(mBorderRect, ROUNDNESS, ROUNDNESS,
				mRedBorderPaint);

		int color1 = 0xff000000;
		int color2 = 0xffff0000;

		// A horizontal black-to-red gradient. Because colorToPoint is linear too, the tracker sits
		// over the shade whose red level equals mRed.
		mRedShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, color1, color2,
				Shader.TileMode.CLAMP);
		mRedPaint.setShader(mRedShader);

		canvas.drawRoundRect(rect, ROUNDNESS, ROUNDNESS, mRedPaint);

		Point p = colorToPoint(mRed, rect);

		// The tracker is a 4 dp wide stroked bar centered on the value's x. It reaches
		// RECTANGLE_TRACKER_OFFSET above and below the panel.
		float w = 4 * mDensity;
		float h2 = (w) / 2f;

		RectF r = new RectF();
		r.left = p.x - h2;
		r.right = p.x + h2;
		r.top = rect.top - RECTANGLE_TRACKER_OFFSET;
		r.bottom = rect.bottom + RECTANGLE_TRACKER_OFFSET;

		canvas.drawRoundRect(r, 2, 2, mRedTrackerPaint);

	}

	/**
	 * Works the same way as drawRedPanel, but with a black-to-green gradient and mGreen.
	 */
	private void drawGreenPanel(Canvas canvas) {

		RectF rect = mGreenRect;

		mGreenBorderPaint.setColor(mBorderColor);

		RectF mBorderRect = new RectF();

		mBorderRect.left = rect.left - BORDER_WIDTH_PX;
		mBorderRect.top = rect.top - BORDER_WIDTH_PX;
		mBorderRect.bottom = rect.bottom + BORDER_WIDTH_PX;
		mBorderRect.right = rect.right + BORDER_WIDTH_PX;

		canvas.drawRoundRect(mBorderRect, ROUNDNESS, ROUNDNESS,
				mGreenBorderPaint);

		int color1 = 0xff000000;
		int color2 = 0xff00ff00;

		mGreenShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, color1, color2,
				Shader.TileMode.CLAMP);
		mGreenPaint.setShader(mGreenShader);

		canvas.drawRoundRect(rect, ROUNDNESS, ROUNDNESS, mGreenPaint);

		Point p = colorToPoint(mGreen, rect);

		float w = 4 * mDensity;
		float h2 = (w) / 2f;

		RectF r = new RectF();
		r.left = p.x - h2;
		r.right = p.x + h2;
		r.top = rect.top - RECTANGLE_TRACKER_OFFSET;
		r.bottom = rect.bottom + RECTANGLE_TRACKER_OFFSET;

		canvas.drawRoundRect(r, 2, 2, mGreenTrackerPaint);

	}

	/**
	 * Works the same way as drawRedPanel, but with a black-to-blue gradient and mBlue.
	 */
	private void drawBluePanel(Canvas canvas) {

		RectF rect = mBlueRect;

		mBlueBorderPaint.setColor(mBorderColor);

		RectF mBorderRect = new RectF();

		mBorderRect.left = rect.left - BORDER_WIDTH_PX;
		mBorderRect.top = rect.top - BORDER_WIDTH_PX;
		mBorderRect.bottom = rect.bottom + BORDER_WIDTH_PX;
		mBorderRect.right = rect.right + BORDER_WIDTH_PX;

		canvas.drawRoundRect(mBorderRect, ROUNDNESS, ROUNDNESS,
				mBlueBorderPaint);

		int color1 = 0xff000000;
		int color2 = 0xff0000ff;

		mBlueShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, color1, color2,
				Shader.TileMode.CLAMP);
		mBluePaint.setShader(mBlueShader);

		canvas.drawRoundRect(rect, ROUNDNESS, ROUNDNESS, mBluePaint);

		Point p = colorToPoint(mBlue, rect);

		float w = 4 * mDensity;
		float h2 = (w) / 2f;

		RectF r = new RectF();
		r.left = p.x - h2;
		r.right = p.x + h2;
		r.top = rect.top - RECTANGLE_TRACKER_OFFSET;
		r.bottom = rect.bottom + RECTANGLE_TRACKER_OFFSET;

		canvas.drawRoundRect(r, 2, 2, mBlueTrackerPaint);

	}

	/**
	 * Like the channel panels, but with a black-to-white gradient, and the tracker is placed on
	 * the 0 to 100 scale through whiteToPoint.
	 */
	private void drawWhitePanel(Canvas canvas) {

		RectF rect = mWhiteRect;

		mWhiteBorderPaint.setColor(mBorderColor);

		RectF mBorderRect = new RectF();

		mBorderRect.left = rect.left - BORDER_WIDTH_PX;
		mBorderRect.top = rect.top - BORDER_WIDTH_PX;
		mBorderRect.bottom = rect.bottom + BORDER_WIDTH_PX;
		mBorderRect.right = rect.right + BORDER_WIDTH_PX;

		canvas.drawRoundRect(mBorderRect, ROUNDNESS, ROUNDNESS,
				mWhiteBorderPaint);

		int color1 = 0xff000000;
		int color2 = 0xffffffff;

		mWhiteShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, color1,
				color2, Shader.TileMode.CLAMP);
		mWhitePaint.setShader(mWhiteShader);

		canvas.drawRoundRect(rect, ROUNDNESS, ROUNDNESS, mWhitePaint);

		Point p = whiteToPoint(mWhite, rect);

		float w = 4 * mDensity;
		float h2 = (w) / 2f;

		RectF r = new RectF();
		r.left = p.x - h2;
		r.right = p.x + h2;
		r.top = rect.top - RECTANGLE_TRACKER_OFFSET;
		r.bottom = rect.bottom + RECTANGLE_TRACKER_OFFSET;

		canvas.drawRoundRect(r, 2, 2, mWhiteTrackerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean update = false;

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:

				// Only the down event records the start point, and that y fixes the panel for the
				// whole gesture.
				mStartTouchPoint = new Point((int) event.getX(), (int) event.getY());

				update = moveTrackersIfNeeded(event);
				break;

			case MotionEvent.ACTION_UP:
				// Both fields are reset before the call, so moveTrackersIfNeeded returns false at
				// once and lifting the finger reports nothing new.
				mLastTouchedPanel = 4;
				mStartTouchPoint = null;
				update = moveTrackersIfNeeded(event);

				break;

			case MotionEvent.ACTION_MOVE:

				update = moveTrackersIfNeeded(event);

				break;

			// A cancelled gesture is forgotten without changing any value.
			case MotionEvent.ACTION_CANCEL:
				mLastTouchedPanel = 4;
				mStartTouchPoint = null;
				break;
		}

		// When a value changed, the listener gets the new color, the view redraws and the event is
		// consumed; otherwise the base View handles the event.
		if (update) {

			if (mListener != null) {
				mListener.onColorChanged(Color.argb(mAlpha, mRed, mGreen, mBlue), mWhite);
			}

			invalidate();
			return true;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Tests the panels in order red, green, blue, white against the start y, checked at each
	 * panel's horizontal center so only its vertical band counts. The first match locks
	 * mLastTouchedPanel, so the checks for later panels fail, and a drag that wanders onto another
	 * panel keeps changing the first one. The value comes from the current event's x.
	 */
	private boolean moveTrackersIfNeeded(MotionEvent event) {

		if (mStartTouchPoint == null) {
			return false;
		}

		boolean update = false;

		int startY = mStartTouchPoint.y;

		// The null check covers touches that arrive before onSizeChanged has built the rectangles.
		if ((mLastTouchedPanel == 4 || mLastTouchedPanel == PANEL_RED) && mRedRect != null
				&& mRedRect.contains(mRedRect.centerX(), startY)) {

			mLastTouchedPanel = PANEL_RED;

			mRed = pointToColor((int) event.getX(), mRedRect);

			update = true;
		}

		if ((mLastTouchedPanel == 4 || mLastTouchedPanel == PANEL_GREEN) && mGreenRect != null
				&& mGreenRect.contains(mGreenRect.centerX(), startY)) {

			mLastTouchedPanel = PANEL_GREEN;

			mGreen = pointToColor((int) event.getX(), mGreenRect);

			update = true;
		}

		if ((mLastTouchedPanel == 4 || mLastTouchedPanel == PANEL_BLUE) && mBlueRect != null
				&& mBlueRect.contains(mBlueRect.centerX(), startY)) {
			mLastTouchedPanel = PANEL_BLUE;

			mBlue = pointToColor((int) event.getX(), mBlueRect);

			update = true;
		}

		if ((mLastTouchedPanel == 4 || mLastTouchedPanel == PANEL_WHITE) && mWhiteRect != null
				&& mWhiteRect.contains(mWhiteRect.centerX(), startY)) {
			mLastTouchedPanel = PANEL_WHITE;

			mWhite = pointToWhite((int) event.getX(), mWhiteRect);

			update = true;
		}

		return update;
	}

	/**
	 * Width follows the spec, or the preferred width when the spec is unspecified. Height is
	 * always 3 spacings plus 3.5 panel heights. At density 1 that is 75 + 140 = 215 px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
		int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);

		int width = widthAllowed;
		int height = heightAllowed;

		width = chooseWidth(widthMode, widthAllowed);
		height = chooseHeight(heightMode, heightAllowed);

		height = (int) (3 * PANEL_SPACING + 3.5 * (WHITE_PANEL_HEIGHT));

		setMeasuredDimension(width, height);
	}

	private int chooseWidth(int mode, int size) {
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else { // (mode == MeasureSpec.UNSPECIFIED)
			return getPrefferedWidth();
		}
	}

	private int chooseHeight(int mode, int size) {

		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else { // (mode == MeasureSpec.UNSPECIFIED)
			return getPrefferedHeight();
		}

	}

	/**
	 * 200 dp plus four panel heights and three spacings. At density 1 that is 200 + 160 + 75 = 435
	 * px.
	 */
	private int getPrefferedWidth() {
		int width = getPrefferedHeight();

		int widthPlusWhite = (int) (width + 4 * WHITE_PANEL_HEIGHT
				+ 3 * PANEL_SPACING);
		return widthPlusWhite;
	}

	private int getPrefferedHeight() {

		int height = (int) (200 * mDensity);
		
		return height;
	}

	/**
	 * Insets the drawing area by the drawing offset, the padding and an extra 20 dp on each side,
	 * and shifts its top down by half a spacing. The panels are then built top to bottom; green
	 * reads red's bottom and blue reads green's, so the order matters.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

		super.onSizeChanged(width, height, oldWidth, oldHeight);

		mDrawingRect = new RectF();
		mDrawingRect.left = mDrawingOffset + getPaddingLeft() + 20 * mDensity;
		mDrawingRect.right = width - mDrawingOffset - getPaddingRight() - 20 * mDensity;
		mDrawingRect.top = mDrawingOffset + getPaddingTop() + PANEL_SPACING / 2;
		mDrawingRect.bottom = height - mDrawingOffset - getPaddingBottom() + PANEL_SPACING / 2;

		setUpRedRect();
		setUpGreenRect();
		setUpBlueRect();

	}

	/**
	 * Example at density 1 with no padding: the offset is 7.5, so the area top is 7.5 + 12.5 = 20,
	 * the red top is 21 and the red bottom is 20 + 40 - 2 = 58.
	 */
	private void setUpRedRect() {

		RectF dRect = mDrawingRect;

		float left = dRect.left + BORDER_WIDTH_PX;
		float top = dRect.top + BORDER_WIDTH_PX;
		float bottom = dRect.top + RED_PANEL_HEIGHT - 2 * BORDER_WIDTH_PX;
		float right = dRect.right - BORDER_WIDTH_PX;

		mRedRect = new RectF(left, top, right, bottom);

	}

	private void setUpGreenRect() {

		RectF dRect = mDrawingRect;
		RectF dRedRect = mRedRect;

		float left = dRect.left + BORDER_WIDTH_PX;
		// Continuing the example: the green top is 58 + 1 + 25 + 1 = 85 and its bottom is 85 + 38
		// = 123.
		float top = dRedRect.bottom + BORDER_WIDTH_PX + PANEL_SPACING + BORDER_WIDTH_PX;
		float bottom = top + GREEN_PANEL_HEIGHT - 2 * BORDER_WIDTH_PX;
		float right = dRect.right - BORDER_WIDTH_PX;

		mGreenRect = new RectF(left, top, right, bottom);
	}

	private void setUpBlueRect() {

		RectF dRect = mDrawingRect;
		RectF dGreenRect = mGreenRect;

		float left = dRect.left + BORDER_WIDTH_PX;
		// Continuing the example: the blue top is 123 + 27 = 150 and its bottom is 188, which fits
		// inside the 215 px measured height.
		float top = dGreenRect.bottom + BORDER_WIDTH_PX + PANEL_SPACING + BORDER_WIDTH_PX;
		float bottom = top + BLUE_PANEL_HEIGHT - 2 * BORDER_WIDTH_PX;
		float right = dRect.right - BORDER_WIDTH_PX;

		mBlueRect = new RectF(left, top, right, bottom);
	}

	/**
	 * Set a OnColorChangedListener to get notified when the color selected by
	 * the user has changed.
	 * 
	 * @param listener
	 */
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		// The listener is called after touch changes, and by setColor only when its callback flag
		// is true.
		mListener = listener;
	}

	/**
	 * Set the color of the border surrounding all panels.
	 * 
	 * @param color
	 */
	public void setBorderColor(int color) {
		// Takes effect on the next draw, because the panels set their border paint color on every
		// draw.
		mBorderColor = color;
		invalidate();
	}

	/**
	 * Get the color of the border surrounding all panels.
	 */
	public int getBorderColor() {
		return mBorderColor;
	}

	/**
	 * Get the current color this view is showing.
	 * 
	 * @return the current color.
	 */
	public int getColor() {
		// Packs the stored channels the same way the listener gets them.
		return Color.argb(mAlpha, mRed, mGreen, mBlue);
	}

	/**
	 * Set the color the view should show.
	 * 
	 * @param color
	 *            The color that should be selected.
	 */
	public void setColor(int color) {
		// This form sets white to 0 and never notifies the listener.
		setColor(color, 0, false);
	}

	/**
	 * Set the color the view should show.
	 * 
	 * @param color
	 *            The color that should be selected.
	 * @param white
	 *            The white value, 0 to 100.
	 * @param callback
	 *            If you want to get a callback to
	 *            OnColorChangedListener.onColorChanged().
	 */
	public void setColor(int color, int white, boolean callback) {

		// The channels come straight from the ARGB int; white is stored as given, with no clamping
		// to 0 to 100.
		int alpha = Color.alpha(color);
		int red = Color.red(color);
		int blue = Color.blue(color);
		int green = Color.green(color);

		mAlpha = alpha;
		mRed = red;
		mGreen = green;
		mBlue = blue;
		mWhite = white;

		// The listener fires only when the caller asks for it, so code that syncs the view from
		// outside can skip the echo.
		if (callback && mListener != null) {
			mListener.onColorChanged(Color.argb(mAlpha, mRed, mGreen, mBlue), mWhite);
		}

		invalidate();
	}

	/**
	 * Get the drawing offset of the color picker view. The drawing offset is
	 * the distance from the side of a panel to the side of the view minus
	 * padding. Useful if you want to have your own panel below showing the
	 * currently selected color and want to align it perfectly.
	 * 
	 * @return The offset in pixels.
	 */
	public float getDrawingOffset() {
		// Set once in init from the scaled tracker sizes; it does not change with layout.
		return mDrawingOffset;
	}

	/**
	 * Set color of lines in sliders.
	 * 
	 * @param color
	 */
	public void setSliderTrackerColor(int color) {

		// All four tracker paints change together, and the view redraws so the trackers show the
		// new color.
		mSliderTrackerColor = color;

		mRedTrackerPaint.setColor(mSliderTrackerColor);
		mGreenTrackerPaint.setColor(mSliderTrackerColor);
		mBlueTrackerPaint.setColor(mSliderTrackerColor);
		mWhiteTrackerPaint.setColor(mSliderTrackerColor);

		invalidate();
	}

	/**
	 * Get color of lines in sliders.
	 * 
	 * @return the slider line color.
	 */
	public int getSliderTrackerColor() {
		return mSliderTrackerColor;
	}

}
