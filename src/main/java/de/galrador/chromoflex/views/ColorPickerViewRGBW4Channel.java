/*
 * Draws four stacked horizontal sliders for red, green, blue and white, and lets the user drag
 * them to pick a color plus a white level. onSizeChanged lays out the four panel rectangles from
 * top to bottom. onDraw paints each panel as a black-to-channel gradient with a tracker bar at the
 * stored value, and onTouchEvent maps the touch x to a new value for the panel chosen by the y of
 * the initial press. Red, green and blue are held as 0–255 and white as 0–100 when set by touch.
 * After any touch change, or a setColor call with callback, the listener receives the packed ARGB
 * color and the white level separately. Sizes are scaled by display density once in the
 * constructor, before the drawing offset and paints are derived from them.
 */
package de.galrador.chromoflex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Custom View holding the channel values; the layout rects stay null until the first onSizeChanged
 * builds them.
 */
public class ColorPickerViewRGBW4Channel extends View {

  /**
   * Panel indices used by mLastTouchedPanel to lock a drag to one slider; PANEL_WHITE + 1 serves
   * as the value meaning no panel is locked.
   */
  private static final int           PANEL_RED                 = 0;
  private static final int           PANEL_GREEN               = 1;
  private static final int           PANEL_BLUE                = 2;
  private static final int           PANEL_WHITE               = 3;
  /**
   * Static, so it is shared by every instance and holds the density read by the most recently
   * constructed view; each init overwrites it.
   */
  private static float               mDensity                  = 1f;

  /**
   * An interface that notifies callers when the selected color has changed.
   */
  public interface OnColorChangedListener {
    /**
     * color is the packed ARGB value with the view's current alpha; white is a separate level,
     * 0–100 when set by touch, or whatever value was passed to setColor.
     */
    void onColorChanged(int color, int white);
  }

  /**
   * Border ring thickness in raw pixels; unlike the sizes below it is not multiplied by density,
   * except inside calculateRequiredOffset.
   */
  private static final float         BORDER_WIDTH_PX           = 1;

  /**
   * Sizes in dp that init multiplies by density once per instance; they are instance fields, so
   * each view scales its own copy.
   */
  private float                      ROUNDNESS                   = 2;
  private float                      PALETTE_CIRCLE_TRACKER_RADIUS = 5;
  private float                      RECTANGLE_TRACKER_OFFSET      = 2;
  /**
   * Panel heights before scaling; onMeasure derives the view height from WHITE_PANEL_HEIGHT alone.
   */
  private float                      RED_PANEL_HEIGHT          = 40;
  private float                      GREEN_PANEL_HEIGHT        = 40;
  private float                      BLUE_PANEL_HEIGHT         = 40;
  private float                      WHITE_PANEL_HEIGHT        = 40;
  /**
   * Vertical gap between consecutive panels; half of it also pads the top of the drawing area.
   */
  private float                      PANEL_SPACING             = 25;
  private OnColorChangedListener     mListener;

  /**
   * One border, tracker and gradient paint per panel; border paints take mBorderColor on each
   * draw, and gradient paints get a fresh shader on each draw.
   */
  private Paint                      mRedBorderPaint;
  private Paint                      mGreenBorderPaint;
  private Paint                      mBlueBorderPaint;
  private Paint                      mWhiteBorderPaint;
  private Paint                      mRedTrackerPaint;
  private Paint                      mGreenTrackerPaint;
  private Paint                      mBlueTrackerPaint;
  private Paint                      mWhiteTrackerPaint;
  private Paint                      mRedPaint;
  private Paint                      mGreenPaint;
  private Paint                      mBluePaint;
  private Paint                      mWhitePaint;
  private Paint                      mRedTextPaint;
  private Paint                      mGreenTextPaint;
  private Paint                      mBlueTextPaint;
  private Paint                      mWhiteTextPaint;
  private Paint                      mBorderPaint;
  private Shader                     mRedShader;
  private Shader                     mGreenShader;
  private Shader                     mBlueShader;
  private Shader                     mWhiteShader;
  /**
   * mDrawingRect is the inner area after offset and padding; the four panel rects stacked inside
   * it are rebuilt by onSizeChanged and read by both drawing and touch handling.
   */
  private RectF                      mDrawingRect;
  private RectF                      mRedRect, mGreenRect, mBlueRect, mWhiteRect;
  /**
   * Inset from the view edge that leaves room for trackers and borders, fixed at construction.
   */
  private float                      mDrawingOffset;
  /**
   * Channel values 0–255 packed into the reported color; mWhite uses a 0–100 scale when set by
   * touch.
   */
  private int                        mRed                      = 50;
  private int                        mGreen                    = 50;
  private int                        mBlue                      = 50;
  private int                        mWhite                    = 50;
  /**
   * Only setColor changes alpha; touches keep it and pass it through in each reported color.
   */
  private int                        mAlpha                    = 0xFF;
  private String                     mWhiteSliderText          = "@id/color_picker_view"; 
  private int                        mSliderTrackerColor       = 0xFF1C1C1C;
  private int                        mBorderColor              = 0xFF6E6E6E;
  private boolean                    mShowWhitePanel           = true;
  /**
   * Panel that owns the current drag, or PANEL_WHITE + 1 when none does; the first panel hit sets
   * it, and lift or cancel clears it.
   */
  private int mLastTouchedPanel = PANEL_WHITE+1;
  /**
   * Where the gesture began; its y picks the panel for the whole drag, and null means no gesture
   * is in progress.
   */
  private Point                      mStartTouchPoint          = null;

  public ColorPickerViewRGBW4Channel(Context context) {
    this(context, null);
  }

  public ColorPickerViewRGBW4Channel(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Both shorter constructors delegate here, so init and its density scaling run exactly once per
   * instance.
   */
  public ColorPickerViewRGBW4Channel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * The scaling must come before calculateRequiredOffset, which reads the scaled sizes; running
   * init a second time would scale them again.
   */
  private void init() {
    mDensity = getContext().getResources().getDisplayMetrics().density;
    PALETTE_CIRCLE_TRACKER_RADIUS *= mDensity;
    RECTANGLE_TRACKER_OFFSET *= mDensity;
    WHITE_PANEL_HEIGHT *= mDensity;
    GREEN_PANEL_HEIGHT *= mDensity;
    BLUE_PANEL_HEIGHT *= mDensity;
    RED_PANEL_HEIGHT *= mDensity;
    PANEL_SPACING *= mDensity;
    ROUNDNESS *= mDensity;
    mDrawingOffset = calculateRequiredOffset();
    initPaintTools();
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  /**
   * Builds all paints once; gradient paints are antialiased fills that receive their shaders in
   * the draw methods, and tracker paints are 2 dp strokes.
   */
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
    mWhiteTextPaint.setColor(0xFF1C1C1C);
    mWhiteTextPaint.setTextSize(14 * mDensity);
    mWhiteTextPaint.setAntiAlias(true);
    mWhiteTextPaint.setTextAlign(Align.CENTER);
    mWhiteTextPaint.setFakeBoldText(true);

    mRedTrackerPaint.setColor(mSliderTrackerColor);
    mRedTrackerPaint.setStyle(Style.STROKE);
    mRedTrackerPaint.setStrokeWidth(2f * mDensity);
    mRedTrackerPaint.setAntiAlias(true);

    mGreenTrackerPaint.setColor(mSliderTrackerColor);
    mGreenTrackerPaint.setStyle(Style.STROKE);
    mGreenTrackerPaint.setStrokeWidth(2f * mDensity);
    mGreenTrackerPaint.setAntiAlias(true);

    mBlueTrackerPaint.setColor(mSliderTrackerColor);
    mBlueTrackerPaint.setStyle(Style.STROKE);
    mBlueTrackerPaint.setStrokeWidth(2f * mDensity);
    mBlueTrackerPaint.setAntiAlias(true);

    // The red set here is replaced by the setSliderTrackerColor call at the end of this method,
    // which gives all four trackers the same color.
    mWhiteTrackerPaint.setColor(0xFFFF0000);
    mWhiteTrackerPaint.setStyle(Style.STROKE);
    mWhiteTrackerPaint.setStrokeWidth(2f * mDensity);
    mWhiteTrackerPaint.setAntiAlias(true);

    setSliderTrackerColor(mSliderTrackerColor);
  }

  /**
   * Takes the largest of the tracker radius, the tracker overhang and the density-scaled border
   * width, then adds half again; at density 2 that is max(10, 4, 2) × 1.5 = 15 px.
   */
  private float calculateRequiredOffset() {
    float offset = Math.max(PALETTE_CIRCLE_TRACKER_RADIUS, RECTANGLE_TRACKER_OFFSET);
    offset = Math.max(offset, BORDER_WIDTH_PX * mDensity);

    return offset * 1.5f;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // mDrawingRect comes from onSizeChanged; an empty area, such as when padding and offsets
    // exceed the view size, skips drawing entirely.
    if (mDrawingRect.width() <= 0 || mDrawingRect.height() <= 0) { return; }

    drawRedPanel(canvas);
    drawGreenPanel(canvas);
    drawBluePanel(canvas);
    drawWhitePanel(canvas);
  }

  /**
   * Maps a 0–255 value to an x across rect as value × width / 255 + left, so with left 40 and
   * width 510 a value of 50 lands at 140. y is the rect top, but the draw methods use only x.
   */
  private Point colorToPoint(int color, RectF rect) {
    float width = rect.width();
    final Point p = new Point();
    p.x = (int) (color * width / 0xFF + rect.left);
    p.y = (int) rect.top;
    return p;
  }

  /**
   * Inverse of colorToPoint with clamping: an x left of the rect gives 0 and one right of it gives
   * 255. Integer math truncates, so with left 40 and width 510 a touch at 140 gives 255 × 100 /
   * 510 = 50.
   */
  private int pointToColor(int x, RectF rect) {
    final int width = (int) rect.width();
    if (x < rect.left) {
      x = 0;
    } else if (x > rect.right) {
      x = width;
    } else {
      x = x - (int) rect.left;
    }
    return 0xFF * x / width;
  }

  /**
   * Same mapping as colorToPoint but on the 0–100 scale of the white slider.
   */
  private Point whiteToPoint(int color, RectF rect) {
    float width = rect.width();
    final Point p = new Point();
    p.x = (int) (color * width / 100 + rect.left);
    p.y = (int) rect.top;
    return p;
  }

  /**
   * Clamped inverse of whiteToPoint yielding 0–100; with width 400, a touch 200 px right of the
   * left edge gives 100 × 200 / 400 = 50.
   */
  private int pointToWhite(int x, RectF rect) {
    final int width = (int) rect.width();
    if (x < rect.left) {
      x = 0;
    } else if (x > rect.right) {
      x = width;
    } else {
      x = x - (int) rect.left;
    }
    return 100 * x / width;
  }

  /**
   * Fills a rounded rect 1 px larger than the panel in the border color, then paints the gradient
   * rect over it so only a thin ring of border shows, and finally strokes the tracker.
   */
  private void drawRedPanel(Canvas canvas) {
    RectF dRedRect = mRedRect;

    mRedBorderPaint.setColor(mBorderColor);
    // prepare RoundRect for Red border
    RectF mBorderRect = new RectF();
    mBorderRect.left = dRedRect.left - BORDER_WIDTH_PX;
    mBorderRect.top = dRedRect.top - BORDER_WIDTH_PX;
    mBorderRect.bottom = dRedRect.bottom + BORDER_WIDTH_PX;
    mBorderRect.right = dRedRect.right + BORDER_WIDTH_PX;
    canvas.drawRoundRect(mBorderRect, ROUNDNESS, ROUNDNESS, mRedBorderPaint);

    int color = 0xFF000000;
    int acolor = 0xFFFF0000;
    // Horizontal gradient from opaque black at the left edge to full red at the right, following
    // the same left-to-right 0–255 mapping as the tracker, so the tracker sits over the shade its
    // value produces.
    mRedShader = new LinearGradient(dRedRect.left, dRedRect.top, dRedRect.right, dRedRect.top,
        color, acolor, TileMode.CLAMP);
    mRedPaint.setShader(mRedShader);
    // RectF for the rounded edges..
    canvas.drawRoundRect(mRedRect, ROUNDNESS, ROUNDNESS, mRedPaint);
    Point punkt = colorToPoint(mRed, mRedRect);

    // The tracker is 4 dp wide, centred on the value's x, and overhangs the panel by
    // RECTANGLE_TRACKER_OFFSET above and below; its corner radius of 2 is in raw pixels.
    float rectWidth = 4 * mDensity / 2;
    RectF r = new RectF();
    r.left = (punkt.x - rectWidth);
    r.right = (punkt.x + rectWidth);
    r.top = (dRedRect.top - RECTANGLE_TRACKER_OFFSET);
    r.bottom = (dRedRect.bottom + RECTANGLE_TRACKER_OFFSET);
    canvas.drawRoundRect(r, 2, 2, mRedTrackerPaint);
  }

  /**
   * Same steps as drawRedPanel, with a black-to-green gradient and mGreen.
   */
  private void drawGreenPanel(Canvas canvas) {

    // show GREEN
    RectF dGreenRect = mGreenRect;
    mGreenBorderPaint.setColor(mBorderColor);
    // prepare RoundRect for Green border
    RectF mBorderRect = new RectF();
    mBorderRect.left = dGreenRect.left - BORDER_WIDTH_PX;
    mBorderRect.top = dGreenRect.top - BORDER_WIDTH_PX;
    mBorderRect.bottom = dGreenRect.bottom + BORDER_WIDTH_PX;
    mBorderRect.right = dGreenRect.right + BORDER_WIDTH_PX;
    canvas.drawRoundRect(mBorderRect, ROUNDNESS, ROUNDNESS,
        mGreenBorderPaint);

    int color = 0xFF000000;
    int acolor = 0xFF00FF00;
    mGreenShader = new LinearGradient(dGreenRect.left, dGreenRect.top, dGreenRect.right,
        dGreenRect.top, color, acolor, TileMode.CLAMP);
    mGreenPaint.setShader(mGreenShader);
    // RectF for the rounded edges..
    canvas.drawRoundRect(mGreenRect, ROUNDNESS, ROUNDNESS, mGreenPaint);

    Point punkt = colorToPoint(mGreen, mGreenRect);

    float rectWidth = 4 * mDensity / 2;
    RectF r = new RectF();
    r.left = (punkt.x - rectWidth);
    r.right = (punkt.x + rectWidth);
    r.top = (dGreenRect.top - RECTANGLE_TRACKER_OFFSET);
    r.bottom = (dGreenRect.bottom + RECTANGLE_TRACKER_OFFSET);
    canvas.drawRoundRect(r, 2, 2, mGreenTrackerPaint);
  }

  /**
   * Same steps as drawRedPanel, with a black-to-blue gradient and mBlue.
   */
  private void drawBluePanel(Canvas canvas) {

    // show BLUE
    RectF dBlueRect = mBlueRect;
    mBlueBorderPaint.setColor(mBorderColor);
    // prepare RoundRect for Blue border
    RectF mBorderRect = new RectF();
    mBorderRect.left = dBlueRect.left - BORDER_WIDTH_PX;
    mBorderRect.top = dBlueRect.top - BORDER_WIDTH_PX;
    mBorderRect.bottom = dBlueRect.bottom + BORDER_WIDTH_PX;
    mBorderRect.right = dBlueRect.right + BORDER_WIDTH_PX;
    canvas.drawRoundRect(mBorderRect, ROUNDNESS, ROUNDNESS, mBlueBorderPaint);

    int color = 0xFF000000;
    int acolor = 0xFF0000FF;
    mBlueShader = new LinearGradient(dBlueRect.left, dBlueRect.top, dBlueRect.right, dBlueRect.top,
        color, acolor, TileMode.CLAMP);
    mBluePaint.setShader(mBlueShader);
    // RectF for the rounded edges..
    canvas.drawRoundRect(mBlueRect, ROUNDNESS, ROUNDNESS, mBluePaint);
    Point punkt = colorToPoint(mBlue, mBlueRect);

    float rectWidth = 4 * mDensity / 2;
    RectF r = new RectF();
    r.left = (punkt.x - rectWidth);
    r.right = (punkt.x + rectWidth);
    r.top = (dBlueRect.top - RECTANGLE_TRACKER_OFFSET);
    r.bottom = (dBlueRect.bottom + RECTANGLE_TRACKER_OFFSET);
    canvas.drawRoundRect(r, 2, 2, mBlueTrackerPaint);
  }

  /**
   * Same layout as the other panels, but the gradient runs from black to white and the tracker
   * position uses the 0–100 scale through whiteToPoint.
   */
  private void drawWhitePanel(Canvas canvas) {

    // show WHITE
    RectF dWhiteRect = mWhiteRect;

    mWhiteBorderPaint.setColor(mBorderColor);
    // prepare RoundRect for White border
    RectF mBorderRect = new RectF();
    mBorderRect.left = dWhiteRect.left - BORDER_WIDTH_PX;
    mBorderRect.top = dWhiteRect.top - BORDER_WIDTH_PX;
    mBorderRect.bottom = dWhiteRect.bottom + BORDER_WIDTH_PX;
    mBorderRect.right = dWhiteRect.right + BORDER_WIDTH_PX;
    canvas.drawRoundRect(mBorderRect, ROUNDNESS, ROUNDNESS,
        mWhiteBorderPaint);

    int color = 0xFF000000;
    int acolor = 0xFFFFFFFF;
    mWhiteShader = new LinearGradient(dWhiteRect.left, dWhiteRect.top, dWhiteRect.right,
        dWhiteRect.top, color, acolor, TileMode.CLAMP);
    mWhitePaint.setShader(mWhiteShader);
    // RectF for the rounded edges..
    canvas.drawRoundRect(mWhiteRect, ROUNDNESS, ROUNDNESS, mWhitePaint);

    Point punkt = whiteToPoint(mWhite, mWhiteRect);

    float rectWidth = 4 * mDensity / 2;

    RectF r = new RectF();
    r.left = (punkt.x - rectWidth);
    r.right = (punkt.x + rectWidth);
    r.top = (dWhiteRect.top - RECTANGLE_TRACKER_OFFSET);
    r.bottom = (dWhiteRect.bottom + RECTANGLE_TRACKER_OFFSET);
    canvas.drawRoundRect(r, 2, 2, mWhiteTrackerPaint);
  }

  /**
   * Consumes the event and returns true only when a tracker moved; otherwise it falls back to
   * View's own handling, as for a press outside every panel.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean update = false;
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      // Recorded before moveTrackersIfNeeded runs, because that method selects the panel from this
      // press point.
      mStartTouchPoint = new Point((int) event.getX(), (int) event.getY());
      update = moveTrackersIfNeeded(event);
      break;
    case MotionEvent.ACTION_MOVE:
      update = moveTrackersIfNeeded(event);
      break;
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      // The sentinel and null start point are reset before the final move call, so
      // moveTrackersIfNeeded returns false on ACTION_UP and the lift itself neither moves a
      // tracker nor fires the listener. A cancelled gesture ends the same way.
      mLastTouchedPanel = PANEL_WHITE + 1;
      mStartTouchPoint = null;
      update = moveTrackersIfNeeded(event);
      break;
    }
    // A change reports the packed color with the current alpha plus the white level, then redraws.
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
   * Picks a panel by testing whether the start y lies inside it, with x pinned to the panel centre
   * so only y matters, then sets that channel from the current event x. Because the start point
   * rather than the current y picks the panel, dragging up or down off a slider keeps adjusting
   * it.
   */
  private boolean moveTrackersIfNeeded(MotionEvent event) {

    // check mStartTouchPoint to define which track to move
    boolean update = false;
    
    if (mStartTouchPoint == null) {
        return false;
    }
    
    int y = mStartTouchPoint.y;
  
    // While the sentinel is set any panel may match; the first hit stores its index, after which
    // only that panel's test can pass, so one gesture changes one channel. The null checks cover
    // touches before the first layout.
    if ((mLastTouchedPanel == PANEL_WHITE + 1 || mLastTouchedPanel == PANEL_RED)
        && mRedRect != null && mRedRect.contains(mRedRect.centerX(), y)) {
        mLastTouchedPanel = PANEL_RED;
        mRed = pointToColor((int) event.getX(), mRedRect);
        update = true;
    }
    if ((mLastTouchedPanel == PANEL_WHITE + 1 || mLastTouchedPanel == PANEL_GREEN)
        && mGreenRect != null && mGreenRect.contains(mGreenRect.centerX(), y)) {
        mLastTouchedPanel = PANEL_GREEN;
        mGreen = pointToColor((int) event.getX(), mGreenRect);
        update = true;
    }
    if ((mLastTouchedPanel == PANEL_WHITE + 1 || mLastTouchedPanel == PANEL_BLUE)
        && mBlueRect != null && mBlueRect.contains(mBlueRect.centerX(), y)) {
        mLastTouchedPanel = PANEL_BLUE;
        mBlue = pointToColor( (int) event.getX(), mBlueRect);
        update = true;
    }
    if ((mLastTouchedPanel == PANEL_WHITE + 1 || mLastTouchedPanel == PANEL_WHITE)
        && mWhiteRect != null && mWhiteRect.contains(mWhiteRect.centerX(), y)) {
        mLastTouchedPanel = PANEL_WHITE;
        mWhite = pointToWhite((int) event.getX(), mWhiteRect);
        update = true;
    }
    return update;
  }

  /**
   * Width follows the spec, or the preferred width when unspecified. Height ignores the spec and
   * is 4.5 panel heights plus four spacings, for example 4.5 × 40 + 4 × 25 = 280 px at density 1,
   * which clears the white panel ending at 253.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
    int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);

    widthAllowed = chooseWidth(widthMode, widthAllowed);
    heightAllowed = chooseHeight(heightMode, heightAllowed);

    int height = (int) (4.5 * WHITE_PANEL_HEIGHT + 4 * PANEL_SPACING);
    setMeasuredDimension(widthAllowed, height);

  }

  /**
   * AT_MOST and EXACTLY both take the full offered size; only UNSPECIFIED falls back to the
   * preferred width.
   */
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
   * Preferred width is 200 dp plus four panel heights and four spacings: 200 + 160 + 100 = 460 dp.
   */
  private int getPrefferedWidth() {
    int width = getPrefferedHeight();
    return (int) (width + WHITE_PANEL_HEIGHT * 4 + PANEL_SPACING * 4);
  }

  private int getPrefferedHeight() {
    int height = (int) (200 * mDensity);

    return height;
  }

  /**
   * Rebuilds the drawing area and then the panels in this order, because each setUp method reads
   * the rect built just before it. Horizontally the area is inset by offset, padding and 20 dp per
   * side; vertically it starts 7.5 + 0 + 12.5 = 20 px down at density 1 with no padding.
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    mDrawingRect = new RectF();
    mDrawingRect.left = mDrawingOffset + getPaddingLeft() + 20 * mDensity;
    mDrawingRect.right = w - mDrawingOffset - getPaddingRight() - 20 * mDensity;
    mDrawingRect.top = mDrawingOffset + getPaddingTop() + PANEL_SPACING / 2;
    // Adds half a spacing rather than subtracting it; panels are laid out from the top, so only
    // onDraw's emptiness test reads this bottom.
    mDrawingRect.bottom = h - mDrawingOffset - getPaddingBottom() + PANEL_SPACING / 2;

    setUpRedRect();
    setUpGreenRect();
    setUpBlueRect();
    setUpWhiteRect();
  }

  /**
   * The red panel sits 1 px inside the area; its bottom is measured from the area top rather than
   * its own top, so at density 1 it spans 21 to 58.
   */
  private void setUpRedRect() {
    final RectF dRect = mDrawingRect;
    float left, top, right, bottom;

    left = dRect.left + BORDER_WIDTH_PX;
    top = dRect.top + BORDER_WIDTH_PX;
    bottom = dRect.top + RED_PANEL_HEIGHT - 2;
    right = dRect.right - BORDER_WIDTH_PX;
    mRedRect = new RectF(left, top, right, bottom);
  }

  /**
   * Starts below red after a border, a spacing and another border, 58 + 1 + 25 + 1 = 85 at density
   * 1, and ends at 85 + 40 − 2 = 123.
   */
  private void setUpGreenRect() {
    final RectF dRect = mDrawingRect;
    final RectF dRedRect = mRedRect;
    float left, top, right, bottom;

    left = dRect.left + BORDER_WIDTH_PX;
    top = dRedRect.bottom + BORDER_WIDTH_PX + PANEL_SPACING + BORDER_WIDTH_PX;
    bottom = top + GREEN_PANEL_HEIGHT - 2;
    right = dRect.right - BORDER_WIDTH_PX;

    mGreenRect = new RectF(left, top, right, bottom);
  }

  /**
   * Same stacking below green, spanning 150 to 188 at density 1.
   */
  private void setUpBlueRect() {
    final RectF dRect = mDrawingRect;
    final RectF dGreenRect = mGreenRect;
    float left, top, right, bottom;

    left = dRect.left + BORDER_WIDTH_PX;
    top = dGreenRect.bottom + BORDER_WIDTH_PX + PANEL_SPACING + BORDER_WIDTH_PX;
    bottom = top + BLUE_PANEL_HEIGHT - 2;
    right = dRect.right - BORDER_WIDTH_PX;

    mBlueRect = new RectF(left, top, right, bottom);
  }

  /**
   * Same stacking below blue, spanning 215 to 253 at density 1; this is the last panel.
   */
  private void setUpWhiteRect() {
    final RectF dRect = mDrawingRect;
    final RectF dBlueRect = mBlueRect;
    float left, top, right, bottom;

    left = dRect.left + BORDER_WIDTH_PX;
    top = dBlueRect.bottom + BORDER_WIDTH_PX + PANEL_SPACING + BORDER_WIDTH_PX;
    bottom = top + WHITE_PANEL_HEIGHT - 2;
    right = dRect.right - BORDER_WIDTH_PX;

    mWhiteRect = new RectF(left, top, right, bottom);
  }

  /**
   * Only one listener is kept; passing null stops notifications, since both call sites check for
   * null.
   */
  public void setOnColorChangedListener(final OnColorChangedListener listener) {
    this.mListener = listener;
  }

  /**
   * Takes effect on the next draw, where each panel copies mBorderColor into its border paint.
   */
  public void setBorderColor(final int borderColor) {
    this.mBorderColor = borderColor;
    invalidate();
  }

  public int getBorderColor() {
    return mBorderColor;
  }

  /**
   * Alpha comes from the last setColor; touch never changes it.
   */
  public int getColor() {
    return Color.argb(mAlpha, mRed, mGreen, mBlue);
  }

  /**
   * Set a color this color picker view.
   * 
   * @param color
   */
  public void setColor(final int color) {
    // Resets white to 0 and does not notify the listener.
    setColor(color, 0, false);
  }

  /**
   * Set a color this color picker view.
   * 
   * @param color
   * @param bialy
   * @param callback
   */
  public void setColor(final int color, int bialy, final boolean callback) {
    // Alpha and channels are taken from the packed color, and the white level is stored as given.
    final int alpha = Color.alpha(color), red = Color.red(color), blue = Color.blue(color), green = Color
        .green(color);

    mAlpha = alpha;
    mRed = red;
    mGreen = green;
    mBlue = blue;
    mWhite = bialy;

    // The listener is called only when callback is true and one is set; the redraw happens either
    // way.
    if (callback && mListener != null) {
      mListener.onColorChanged(Color.argb(mAlpha, mRed, mGreen, mBlue), bialy);
    }
    invalidate();
  }

  /**
   * Get the offset (from the view borders) in pixel at which the drawing will
   * happen.
   * 
   * @return the Offset.
   */
  public float getDrawingOffset() {
    // Value from calculateRequiredOffset, fixed at construction.
    return mDrawingOffset;
  }

  /**
   * Set the color of the seletors in the ColorPickerDialog
   * 
   * @param color
   */
  public void setSliderTrackerColor(final int color) {
    // Applies one color to all four trackers, including white, and redraws; initPaintTools also
    // calls this during construction.
    this.mSliderTrackerColor = color;

    mRedTrackerPaint.setColor(mSliderTrackerColor);
    mGreenTrackerPaint.setColor(mSliderTrackerColor);
    mBlueTrackerPaint.setColor(mSliderTrackerColor);

    mWhiteTrackerPaint.setColor(mSliderTrackerColor);
    invalidate();
  }

  /**
   * Get the color of the seletors in the ColorPickerDialog
   * 
   * @return
   */
  public int getSliderTrackerColor() {
    return mSliderTrackerColor;
  }
}
