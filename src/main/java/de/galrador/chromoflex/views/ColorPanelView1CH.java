/*
 * A custom view that paints a rounded grey panel, whose level is the red component of the set
 * colour, inside a border ring with a centred label. drawPanel relies on the rectangles that
 * onSizeChanged builds from the padding and one pixel inward. Setters store a value and
 * invalidate, so onDraw repaints from it, and touches only switch a pressed border colour.
 */
package de.galrador.chromoflex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelXorXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPanelView1CH extends View {

  private static final float BORDER_WIDTH_PX = 1;

  private RectF mDrawingRect;

  private RectF mColorRect;

  private Paint mBorderPaint;

  private Paint mColorPaint;
  private Paint mTextPaint;

  private int mBorderColor = 0xff6E6E6E;

  private int mColor = 0xff000000;

  /**
   * Static, so all instances share it and each construction overwrites it with the current display
   * density; it scales the text size and the corner radii.
   */
  private static float mDensity = 1f;
  private int mWhite = 0;

  private String mText = "OFF";
  
  /**
   * True from a touch down until up or cancel; while set, drawPanel paints the border light grey
   * instead of mBorderColor.
   */
  boolean click = false;

  public ColorPanelView1CH(Context context) {
    this(context, null);
  }

  public ColorPanelView1CH(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ColorPanelView1CH(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init();
  }

  private void init() {
    mBorderPaint = new Paint();
    mColorPaint = new Paint();
    mTextPaint = new Paint();
    
    mDensity = getContext().getResources().getDisplayMetrics().density;
    
    mTextPaint.setColor(Color.WHITE);
    // XOR of white, the black op colour and the pixel beneath makes each glyph pixel the inverse
    // of the grey under it, so the label stays readable at any level.
    mTextPaint.setXfermode(new PixelXorXfermode(Color.BLACK));
    mTextPaint.setTextSize(14*mDensity);
    mTextPaint.setAntiAlias(true);
    mTextPaint.setTextAlign(Paint.Align.CENTER);

    mTextPaint.setFakeBoldText(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    drawPanel(canvas);
  }

  public void drawPanel(Canvas canvas) {
    RectF rect = mColorRect;

    if (click) {
    	mBorderPaint.setColor(0xFFCCCCCC);
    } else {
        mBorderPaint.setColor(mBorderColor);    	
    }

    mBorderPaint.setAntiAlias(true);
    canvas.drawRoundRect(mDrawingRect, 7*mDensity, 7*mDensity, mBorderPaint);
    
    // single channel: show the red component as a grey level
    mColorPaint.setColor(Color.argb(0xff, Color.red(mColor), Color.red(mColor), Color.red(mColor)));
    // For example, mColor 0xFF804020 has red 0x80, so the fill is 0xFF808080; green and blue never
    // affect the panel.
    canvas.drawRoundRect(rect, 7*mDensity, 7*mDensity, mColorPaint);

    if (mText != null && mText != "") {
      // The 4 dp shift moves the baseline down so the text sits roughly centred vertically.
      canvas.drawText(mText, rect.centerX(), rect.centerY()+4f*mDensity, mTextPaint);

    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean update = false;

    // Down, and up or cancel, only switch the border highlight. Event handling is left to View.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
    	click = true;
        invalidate();
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
    	click = false;
        invalidate();
        break;
    }

    if (update) {
      invalidate();
      return true;
    } else {
      return super.onTouchEvent(event);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the spec mode and takes the offered sizes as they are, so wrap_content fills all the
    // space the parent allows.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // For example, width 100 with 10 px padding on each side gives a border rect from 10 to 90 and
    // a fill rect from 11 to 89.
    mDrawingRect = new RectF();
    mDrawingRect.left = getPaddingLeft();
    mDrawingRect.right = w - getPaddingRight();
    mDrawingRect.top = getPaddingTop();
    mDrawingRect.bottom = h - getPaddingBottom();

    setUpColorRect();
  }

  private void setUpColorRect() {
    RectF dRect = mDrawingRect;

    float left = dRect.left + BORDER_WIDTH_PX;
    float top = dRect.top + BORDER_WIDTH_PX;
    float bottom = dRect.bottom - BORDER_WIDTH_PX;
    float right = dRect.right - BORDER_WIDTH_PX;

    mColorRect = new RectF(left, top, right, bottom);
  }

  public void setColor(int rgb, int w) {
    mColor = rgb;
    mWhite = w;

    invalidate();
  }

  public int getColor() {
    return mColor;
  }

  public void setBorderColor(int color) {
    mBorderColor = color;
    invalidate();
  }

  public int getBorderColor() {
    return mBorderColor;
  }

  public void setText(String text) {
    mText = text;
    invalidate();
  }

  public String getText() {
    return mText;
  }
  
}
