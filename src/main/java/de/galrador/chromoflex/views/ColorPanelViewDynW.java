/*
 * A custom view that paints a rounded panel inside a border ring and fills it with a blend of grey
 * and fixed warm and cool white tones. It derives the blend from the red and green components of
 * the set colour and adds a centred label that turns black or white with the resulting brightness.
 * drawPanel relies on the rectangles that onSizeChanged builds, setters store a value and
 * invalidate so onDraw repaints, and touches only switch a pressed border colour.
 */
package de.galrador.chromoflex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPanelViewDynW extends View {

  private static final float BORDER_WIDTH_PX = 1;

  private RectF mDrawingRect;

  private RectF mColorRect;

  private Paint mBorderPaint;

  private Paint mColorPaint;
  private Paint mTextPaint;

  private int mBorderColor = 0xff6E6E6E;

  private int mColor = 0xff000000;
  /**
   * The fill colour, which drawPanel recomputes on every draw in each branch before painting.
   */
  private int aColor = 0xff000000;

  private static float mDensity = 1f;
  private int mWhite = 0;

  private String mText = "OFF";
  /**
   * Tones mixed into the fill: warm white when green outweighs red, cool white when red outweighs
   * green.
   */
  int warmWhite = 0xFFFFBB33;
  int coolWhite = 0xFF00DDFF;
  
  boolean click = false;

  public ColorPanelViewDynW(Context context) {
    this(context, null);
  }

  public ColorPanelViewDynW(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ColorPanelViewDynW(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init();
  }

  private void init() {
    mBorderPaint = new Paint();
    mColorPaint = new Paint();
    mTextPaint = new Paint();
    
    mDensity = getContext().getResources().getDisplayMetrics().density;
    
    mTextPaint.setColor(Color.WHITE);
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
    
			    // red and green hold the two white channels; their ratio picks
			    // a blend of grey with warm or cool white, their sum the brightness
			    int r = Color.red(mColor); 
			    int g = Color.green(mColor); 
			    int sum = (r + g);
			    // With both channels at zero the panel is black and the division below is skipped.
			    if (sum == 0) {
			    	aColor = 0xff000000;
			    } else {

				    int x = 0;
			    	// Caps the brightness factor at 255; the ratio x below still uses the uncapped
			    	// r + g.
			    	if (sum > 255) {
			    		sum = 255;
			    	}

			    	// x is red's share of the pair scaled to 0..255: r 64 and g 64 give 127, red
			    	// alone gives 255, green alone gives 0.
			    	x = 255*r/(r + g);
			    	if (x  > 255) {
			    		x = 255;
			    	}
			    
			    	// Below 128, grey fades into warm white as x falls: the grey weight is 2x/255
			    	// and the warm weight (127 - x)*2/255, both times sum/255. With r = g = 64, x
			    	// is 127 and sum is 128, so the warm weight is 0 and the fill is pure grey
			    	// 0xFF7F7F7F.
			    	if (x < 128) {
			    		aColor = (  (0xff<<24) 
			    				+ ((x*2*sum/255)<<16) 
			    				+ ((x*2*sum/255)<<8) 
			    				+ ((x*2*sum/255))
			    				+ ((int)(-(x-127f)*2f/255f*Color.red(warmWhite)*sum/255f)<<16) 
			    				+ ((int)(-(x-127f)*2f/255f*Color.green(warmWhite)*sum/255f)<<8) 
			    				+ ((int)(-(x-127f)*2f/255f*Color.blue(warmWhite))*sum/255));

			    	} else if (x >= 128) {
			    		// Mirrors x so the same formula measures the distance toward the cool end;
			    		// r 255 with g 0 gives x 0, which means no grey and nearly full cool
			    		// white.
			    		x = 255-x;
			    		
			    		aColor = (  (0xff<<24) 
			    				+ ((x*2*sum/255)<<16) 
			    				+ ((x*2*sum/255)<<8) 
			    				+ ((x*2*sum/255))
			    				+ ((int)(-(x-127f)*2f/255f*Color.red(coolWhite)*sum/255f)<<16) 
			    				+ ((int)(-(x-127f)*2f/255f*Color.green(coolWhite)*sum/255f)<<8) 
			    				+ ((int)(-(x-127f)*2f/255f*Color.blue(coolWhite))*sum/255));
			    	}
			    }
	  
    mColorPaint.setColor(aColor);
    
    canvas.drawRoundRect(rect, 7*mDensity, 7*mDensity, mColorPaint);
    // From 126 to 130 the label keeps the colour set on the previous draw; sum here is already
    // capped at 255.
    if (sum >130) {
        mTextPaint.setColor(Color.BLACK);     	
    } else if (sum < 126) {
        mTextPaint.setColor(Color.WHITE);
    }
    if (mText != null && mText != "") {
      canvas.drawText(mText, rect.centerX(), rect.centerY()+4f*mDensity, mTextPaint);

    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean update = false;

    // Down, and up or cancel, only change the border highlight. Event handling is left to View.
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
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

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
