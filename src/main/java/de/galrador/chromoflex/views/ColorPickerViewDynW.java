/*
 * Draws a touch-driven picker made of an upper half-ring and a horizontal black-to-white bar
 * beneath it. The ring is shaded with a sweep gradient running from coolWhite at its left end,
 * through plain white at the top, to warmWhite at its right end. onSizeChanged must run first,
 * because it builds mDrawingRect, mHueRect and mWhiteRect, which onDraw, the coordinate
 * conversions and the touch handling all read. A gesture that starts on the ring sets mHue (0 at
 * the right end, 180 at the left end) through pointToHue, and one that starts on the bar sets
 * mWhite (0 to 255) through pointToWhite. onTouchEvent then turns mHue and mWhite into a red and a
 * green channel for the listener, while setColor maps a given color back onto them.
 */
package de.galrador.chromoflex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The selection lives in mHue and mWhite; mRed, mGreen, mBlue and mAlpha only hold the color last
 * built from them or given to setColor.
 */
public class ColorPickerViewDynW extends View
{
    private Paint mPaint;

    private Paint mPaint2;
    /**
     * drawArc gives this paint a new SweepGradient on every draw, so the gradient always follows
     * the current mHueRect.
     */
    private Paint mTrackPaint = new Paint();

    /**
     * Takes mBorderColor on each border draw, so setBorderColor shows on the next redraw.
     */
    private Paint mTrackBorderPaint = new Paint();

    private Paint white = new Paint();

    private Paint mSatValPaint;


    private RectF mDrawingRect;
    /**
     * Square that holds the full ring; only its upper half is drawn.
     */
    private RectF mHueRect;
    private RectF mSatValRect;

    /**
     * Margin between the padding and mDrawingRect, computed once in init from the tracker sizes by
     * calculateRequiredOffset.
     */
    private float mDrawingOffset;

    private OnColorChangedListener mListener;

    private static final int PANEL_SAT_VAL = 0;
    private static final int PANEL_HUE = 1;
    private static final int PANEL_WHITE = 2;

    /**
     * Static, so all instances share it; each init overwrites it with its own context's density.
     */
    private static float mDensity = 1f;
    /**
     * Not scaled by density, so the bar border always adds exactly one pixel on each side.
     */
    private static final float BORDER_WIDTH_PX = 1;
    /**
     * These sizes start in density-independent units; init multiplies each of them by mDensity
     * once, so they hold pixels from then on.
     */
    private float ROUNDNESS = 2f;
    private float SAT_VAL_PANEL_HEIGHT = 30f;
    private float PANEL_SPACING = 25f;
    private float PALETTE_CIRCLE_TRACKER_RADIUS = 5f;
    private float RECTANGLE_TRACKER_OFFSET = 2f;
    private float WHITE_PANEL_HEIGHT = 35f;
    /**
     * Band thickness in pixels after scaling; it also sets the inner arc inset, the end-cap size
     * and the hue tracker radius.
     */
    private float HUE_STROKE_WIDTH = 50f;

    /**
     * Kept in 0..255 by pointToWhite and setColor; the initial 100 puts the bar tracker at 100/255
     * of the bar width.
     */
    private int mWhite = 100;
    private int mAlpha = 0xff;
    /**
     * From touch this is 0 at the right end up to 180 at the left end, or 360 for touches in the
     * lower right quadrant, which the color mapping treats like 0.
     */
    private float mHue = 360f;
    private float mSat = 0f;
    private float mVal = 0f;

    /**
     * Never reassigned after this initializer.
     */
    private int mBlue = 0;
    private String mWhiteSliderText = "Brightness";
    private int mSliderTrackerColor = 0xFF1E1E1E;
    private int mBorderColor = 0xFF6E6E6E;
    private boolean mShowWhitePanel = true;

    /**
     * Panel the current gesture is locked to; PANEL_WHITE + 1 means no panel, which is the state
     * between gestures.
     */
    private int mLastTouchedPanel = PANEL_WHITE + 1;

    private int[] mColors;

    private static final float PI = 3.1415925f;

    private Paint mSatValTrackerPaint;
    private Paint mWhiteTrackerPaint;
    private Paint mHueTrackerPaint;
    private Paint mBorderPaint;
    private Paint mHueBorderPaint;
    private Paint mWhitePaint;
    private Paint mWhiteTextPaint;

    private Shader mValShader;
    private Shader mSatShader;
    private Shader mWhiteShader;

    /**
     * Bounds of the bar, null until onSizeChanged runs.
     */
    private RectF mWhiteRect;

    /**
     * Where the current gesture began; null outside a gesture, which makes moveTrackersIfNeeded
     * report no change.
     */
    private Point mStartTouchPoint = null;

    private int mRed = 0;
    private int mGreen = 0;


    MaskFilter mEmboss = new EmbossMaskFilter(new float[] { 0, -1, .5f }, .8f, 15, 1f);

    private int value = 50;
    private int arcWidthInAngle = 180;

    private int minimumValue = 0;
    private int maximumValue = 100;

    private int mArcThickness = (int) (HUE_STROKE_WIDTH / 2);
    private int mThumbDiameter = 20;

    /**
     * Canvas angles run clockwise from the positive x axis, so starting at 180 with a sweep of 180
     * draws the upper half from the left end, over the top, to the right end.
     */
    private float startAngle = 180f;

    Path pathWhite = new Path();
    Path pathBorder = new Path();

    /**
     * Colors at the two ends of the ring's sweep gradient; drawArc sets where each one lands.
     */
    int warmWhite = 0xFFFFBB33;
    int coolWhite = 0xFF00DDFF;

    private String TAG = "TAG";

    public ColorPickerViewDynW(Context context)
    {
        this(context, null);
    }

    public ColorPickerViewDynW(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ColorPickerViewDynW(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Density scaling has to come before calculateRequiredOffset, which reads the already scaled
     * tracker sizes.
     */
    private void init()
    {
        mDensity = getContext().getResources().getDisplayMetrics().density;


        PALETTE_CIRCLE_TRACKER_RADIUS *= mDensity;
        RECTANGLE_TRACKER_OFFSET *= mDensity;
        WHITE_PANEL_HEIGHT *= mDensity;
        SAT_VAL_PANEL_HEIGHT *= mDensity;
        PANEL_SPACING = PANEL_SPACING * mDensity;
        HUE_STROKE_WIDTH *= mDensity;
        ROUNDNESS *= mDensity;
        mDrawingOffset = calculateRequiredOffset();
        initPaintTools();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void initPaintTools()
    {

        mSatValPaint = new Paint();
        mSatValTrackerPaint = new Paint();
        mWhiteTrackerPaint = new Paint();
        mHueTrackerPaint = new Paint();
        mBorderPaint = new Paint();
        mHueBorderPaint = new Paint();
        mWhitePaint = new Paint();
        mWhiteTextPaint = new Paint();

        // The white tracker keeps the Paint default color until setSliderTrackerColor is called,
        // while the hue tracker's colors are set on every draw.
        mWhiteTrackerPaint.setStyle(Paint.Style.STROKE);
        mWhiteTrackerPaint.setStrokeWidth(2f * mDensity);
        mWhiteTrackerPaint.setAntiAlias(true);

        mHueTrackerPaint.setStyle(Paint.Style.STROKE);
        mHueTrackerPaint.setStrokeWidth(2f * mDensity);
        mHueTrackerPaint.setAntiAlias(true);

        mSatValTrackerPaint.setColor(mSliderTrackerColor);
        mSatValTrackerPaint.setStyle(Paint.Style.STROKE);
        mSatValTrackerPaint.setStrokeWidth(2f * mDensity);
        mSatValTrackerPaint.setAntiAlias(true);

        mWhiteTextPaint.setColor(0xff1E1E1E);
        mWhiteTextPaint.setTextSize(14f * mDensity);
        mWhiteTextPaint.setAntiAlias(true);
        mWhiteTextPaint.setTextAlign(Paint.Align.CENTER);
        mWhiteTextPaint.setFakeBoldText(true);
    }

    private float calculateRequiredOffset()
    {
        // Example at density 2: tracker radius 10, tracker offset 4 and border 2 give a maximum of
        // 10, so the offset is 15 pixels.
        float offset = Math.max(PALETTE_CIRCLE_TRACKER_RADIUS, RECTANGLE_TRACKER_OFFSET);
        offset = Math.max(offset, BORDER_WIDTH_PX * mDensity);

        return offset * 1.5f;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Returns without drawing when padding and offset leave no room; the ring is painted
        // before the bar.
        if (mDrawingRect.width() <= 0 || mDrawingRect.height() <= 0)
        {
            return;
        }

        drawHuePanel(canvas);


        drawWhitePanel(canvas);


    }

    private void drawHuePanel(Canvas canvas)
    {
        mColors = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

        // The border band is drawn first and slightly larger, so the track painted over it leaves
        // only a thin rim of border color showing.
        drawBorder(canvas);

        mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint2.setStyle(Paint.Style.STROKE);
        mPaint2.setStrokeWidth(1);


        drawSlider(canvas);


        // hueToPoint maps the current mHue back onto the band's centre line; two concentric
        // stroked circles, a dark one and then a light one, mark that spot.
        Point p = hueToPoint(mHue);

        mHueTrackerPaint.setAntiAlias(true);
        mHueTrackerPaint.setColor(0xFF000000);
        canvas.drawCircle(p.x, p.y, HUE_STROKE_WIDTH / 2.5f - (0.5f), mHueTrackerPaint);
        mHueTrackerPaint.setColor(0xFFDDDDDD);
        canvas.drawCircle(p.x, p.y, HUE_STROKE_WIDTH / 2.5f, mHueTrackerPaint);
    }

    private void drawSlider(Canvas canvas)
    {
        drawArc(canvas, startAngle, arcWidthInAngle, mTrackPaint);
    }

    private void drawBorder(Canvas canvas)
    {
        drawArcBorder(canvas, startAngle, arcWidthInAngle, mTrackBorderPaint);
    }

    /**
     * Builds the same closed band as drawArc, grown by one pixel both outward and inward, with end
     * circles one pixel larger than the track's caps.
     */
    private void drawArcBorder(Canvas canvas, float startAngle, float sweepDegrees, Paint paint)
    {

        pathBorder.reset();

        // Centre-line radius of the band, widened by one density unit; the caps below sit at this
        // radius minus one.
        int radius = (int) (((mHueRect.width() + (2 * mDensity)) / 2) - (HUE_STROKE_WIDTH / 2));

        //przygotuj ramke
        RectF ramka = new RectF();
        ramka.left = mHueRect.left - 1;
        ramka.right = mHueRect.right + 1;
        ramka.top = mHueRect.top - 1;
        ramka.bottom = mHueRect.bottom + 1;

        // On a freshly reset path, arcTo starts a new contour at the arc's start, so the outer
        // edge runs clockwise from the left end to the right end.
        pathBorder.arcTo(ramka, startAngle, sweepDegrees);

        mTrackBorderPaint.setColor(mBorderColor);

        mTrackBorderPaint.setAntiAlias(true);

        // end of the arc
        RectF inner = new RectF();
        inner.left = mHueRect.left + HUE_STROKE_WIDTH + 1;
        inner.right = mHueRect.right - HUE_STROKE_WIDTH - 1;
        inner.top = mHueRect.top + HUE_STROKE_WIDTH + 1;
        inner.bottom = mHueRect.bottom - HUE_STROKE_WIDTH - 1;

        // Tracing the inner arc backwards from the end angle joins it to the outer arc with a
        // straight edge at the right end; close adds the matching edge at the left end, which
        // gives a filled band.
        pathBorder.arcTo(inner, startAngle + sweepDegrees, -sweepDegrees);

        Point startPoint = calculatePointOnArc((int) mHueRect.centerX(), (int) mHueRect.centerY(), radius - 1, startAngle);
        Point endPoint = calculatePointOnArc((int) mHueRect.centerX(), (int) mHueRect.centerY(), radius - 1, (startAngle + sweepDegrees));
        // add start and end round points
        pathBorder.addCircle(startPoint.x, startPoint.y, (HUE_STROKE_WIDTH + 2) / 2, Path.Direction.CW);
        pathBorder.addCircle(endPoint.x, endPoint.y, (HUE_STROKE_WIDTH + 2) / 2, Path.Direction.CW);

        pathBorder.close();
        canvas.drawPath(pathBorder, paint);
    }

    private void drawArc(Canvas canvas, float startAngle, float sweepDegrees, Paint paint)
    {
        pathWhite.reset();
        // Radius of the band's centre line, where the round caps and the hue tracker sit.
        int radius = (int) (mHueRect.width() / 2 - (HUE_STROKE_WIDTH / 2));
        Point startPoint = calculatePointOnArc((int) mHueRect.centerX(), (int) mHueRect.centerY(), radius, startAngle);
        Point endPoint = calculatePointOnArc((int) mHueRect.centerX(), (int) mHueRect.centerY(), radius, (startAngle + sweepDegrees));
        // start arc
        pathWhite.arcTo(mHueRect, startAngle, sweepDegrees);


        RectF rect = mHueRect;
        mColors = new int[]{warmWhite, warmWhite, coolWhite, coolWhite, 0xFFFFFFFF, warmWhite};

        // SweepGradient positions start at 0 degrees and run clockwise, so the drawn half covers
        // positions 0.5 to 1: coolWhite at the left end, white at the top and warmWhite at the
        // right end. Using the width for the y centre works because mHueRect is square.
        Shader shaderX = new SweepGradient(rect.left + ((rect.right - rect.left) / 2), rect.top + ((rect.right - rect.left) / 2), mColors, new float[]{0f, .2f, 0.4f, 0.5f, 0.75f, 1f});
        mTrackPaint.setShader(shaderX);

        mTrackPaint.setAntiAlias(true);
        // end of the arc
        RectF inner = new RectF();
        // Inset by the stroke width on every side, so the band between the two arcs is
        // HUE_STROKE_WIDTH thick.
        inner.left = mHueRect.left + HUE_STROKE_WIDTH;
        inner.right = mHueRect.right - HUE_STROKE_WIDTH;
        inner.top = mHueRect.top + HUE_STROKE_WIDTH;
        inner.bottom = mHueRect.bottom - HUE_STROKE_WIDTH;

        pathWhite.arcTo(inner, startAngle + sweepDegrees, -sweepDegrees);


        // add start and end round points
        pathWhite.addCircle(startPoint.x, startPoint.y, HUE_STROKE_WIDTH / 2, Path.Direction.CW);
        // Circles as wide as the band, centred on its middle, give the track round ends.
        pathWhite.addCircle(endPoint.x, endPoint.y, HUE_STROKE_WIDTH / 2, Path.Direction.CW);

        pathWhite.close();
        canvas.drawPath(pathWhite, paint);
    }

    /**
     * Calculates the point that lies on an arc of given radius &  center with the endAngle.
     *
     * @param circleCeX    : X coordinate of the center of the arc
     * @param circleCeY    : Y coordinate of the center of the arc
     * @param circleRadius : radius of the arc
     * @param endAngle     : end angle in degrees
     * @return : thePoint
     */
    private Point calculatePointOnArc(int circleCeX, int circleCeY, int circleRadius, float endAngle)
    {
        // convert to radians
        Point thePoint = new Point();
        // Example: centre (100,100), radius 50 and angle 180 give (50,100); angle 270 gives
        // (100,50), the top, because screen y grows downward.
        double endAngleRadian = endAngle * (Math.PI / 180.00);

        int pointX = (int) Math.round(circleCeX + (circleRadius * Math.cos(endAngleRadian)));
        int pointY = (int) Math.round(circleCeY + (circleRadius * Math.sin(endAngleRadian)));

        thePoint.x = pointX;
        thePoint.y = pointY;

        return thePoint;

    }

    private void drawWhitePanel(Canvas canvas)
    {
        RectF rect = mWhiteRect;
        {
            mBorderPaint.setColor(mBorderColor);


            // Grows the bar by BORDER_WIDTH_PX on every side and is filled before the gradient, so
            // one pixel of border shows around the bar.
            RectF mBorderRect = new RectF();
            mBorderRect.left = rect.left - BORDER_WIDTH_PX;
            mBorderRect.top = rect.top - BORDER_WIDTH_PX;
            mBorderRect.bottom = rect.bottom + BORDER_WIDTH_PX;
            mBorderRect.right = rect.right + BORDER_WIDTH_PX;

            canvas.drawRoundRect(mBorderRect, ROUNDNESS, ROUNDNESS, mBorderPaint);


        }


        int mColor = 0xFF000000;
        int mColor2 = 0xFFFFFFFF;


        // Black at the left edge shading to white at the right edge; CLAMP repeats the end colors
        // beyond the bar.
        mWhiteShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, mColor, mColor2, Shader.TileMode.CLAMP);
        mWhitePaint.setShader(mWhiteShader);

        if (ROUNDNESS > 0)
            canvas.drawRoundRect(mWhiteRect, ROUNDNESS, ROUNDNESS, mWhitePaint);
        else
            canvas.drawRect(rect, mWhitePaint);
        //draw white selector tracker


        float rectWidth = 4 * mDensity / 2;
        // Example: on a 510 pixel bar, mWhite 100 puts the tracker centre 200 pixels from the left
        // edge; the tracker is 4 density units wide and reaches RECTANGLE_TRACKER_OFFSET above and
        // below the bar.
        Point p = whiteToPoint(mWhite);
        RectF r = new RectF();
        r.left = p.x - rectWidth;
        r.right = p.x + rectWidth;
        r.top = rect.top - RECTANGLE_TRACKER_OFFSET;
        r.bottom = rect.bottom + RECTANGLE_TRACKER_OFFSET;
        canvas.drawRoundRect(r, 2, 2, mWhiteTrackerPaint);

    }

    private Point whiteToPoint(float white)
    {
        final RectF rect = mWhiteRect;
        final float width = rect.width();

        Point p = new Point();

        // Inverse of pointToWhite: the point lies white/255 of the width in from the left edge,
        // truncated to an int.
        p.x = (int) (white * width / 255f + rect.left);
        p.y = (int) rect.top;

        return p;
    }

    private Point hueToPoint(float hue)
    {
        setText(Float.toString(hue));

        // Maps hue 0..360 to an angle of -PI..PI: hue 0 gives -PI (right end), 90 gives -PI/2
        // (top) and 180 gives 0 (left end).
        float angle = ((hue / 360f) * 2 - 1);
        angle *= PI;

        float dlPrzeciwprost = (float) (Math.sin(angle));
        float dlPrzyprost = (float) (Math.cos(angle));

        final RectF rect = mHueRect;
        final float width = (rect.width() - HUE_STROKE_WIDTH) / 2;

        // dlx is negated because hue runs from the right end to the left end; dly keeps the sign
        // of the sine, which is negative over the upper half.
        double dlx = -width * dlPrzyprost;
        double dly = width * dlPrzeciwprost;

        Point p = new Point();

        // A sine of zero or less covers hue 0..180, the drawn half, and puts the point on the
        // band's centre line.
        if (dlPrzeciwprost <= 0)
        {
            p.y = (int) rect.top + 1 + (int) (rect.height() / 2) + (int) dly;

            p.x = (int) rect.left + 1 + (int) (rect.width() / 2) + (int) dlx;
        } else if (dlx < 0)
        {
            // Hues above 180 would land in the lower half, so they are pinned to an end on the
            // centre line: left when dlx is negative, right when it is positive. PI is slightly
            // below the true value, so hue 360 gives a tiny positive sine and a positive dlx, and
            // lands on the right end like hue 0.
            p.y = (int) rect.top + 1 + (int) (rect.width() / 2);

            p.x = (int) rect.left + 1 + (int) (rect.width() / 2) + (int) -width;
        } else if (dlx > 0)
        {
            p.y = (int) rect.top + 1 + (int) (rect.width() / 2);

            p.x = (int) rect.left + 1 + (int) (rect.width() / 2) + (int) width;
        }

        return p;
    }


    /**
     * Convert an x coordinate on the white panel to a white amount between 0 and 255.
     *
     * @param x
     * @return
     */
    private int pointToWhite(int x)
    {
        final RectF rect = mWhiteRect;
        final int width = (int) rect.width();

        // Clamps the touch to the bar, so a drag past either edge gives 0 or 255.
        if (x < rect.left)
        {
            x = 0;
        } else if (x > rect.right)
        {
            x = width;
        } else
        {
            x = x - (int) rect.left;
        }

        // Integer math truncates: on a 500 pixel bar, an offset of 250 gives 255 * 250 / 500 =
        // 127.
        return 0xFF * x / width;
    }


    private float pointToHue(float x, float y)
    {
        float centerX = mHueRect.centerX();

        float centerY = mHueRect.centerY();

        double angle;

        x = x - centerX;

        y = y - centerY;
        // With screen y pointing down, atan2 is negative above the centre; adding 1 to a negative
        // unit maps the upper half to 0.5..1.
        angle = (Math.atan2(y, x));
        float unit = (float) angle / (2 * PI);

        if (unit < 0)
        {
            unit += 1;
        }

        // only the upper half of the circle is used
        if (unit < 0.50 && unit > 0.25) unit = 0.50f;
        // The lower left quadrant (0.25..0.5) clamps to 0.5, the left end; the lower right
        // quadrant (below 0.25) clamps to 0.
        if (unit < 0.25) unit = 0;

        // Example: a touch straight above the centre gives unit 0.75 and hue 90, the left end
        // gives unit 0.5 and hue 180, and unit 0 gives 360.
        float result = 360 - (unit * 360f);


        return result;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean update = false;

        final int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                mStartTouchPoint = new Point((int) event.getX(), (int) event.getY());
                // The touch-down point decides the panel for the whole gesture; later moves only
                // update that same panel.
                update = moveTrackersIfNeeded(event);
                break;

            case MotionEvent.ACTION_MOVE:
                update = moveTrackersIfNeeded(event);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Reset before the final move call, so it returns false: the lift itself changes
                // nothing, and a cancelled gesture ends the same way.
                mLastTouchedPanel = PANEL_WHITE + 1;
                mStartTouchPoint = null;
                update = moveTrackersIfNeeded(event);
                break;
        }

        // True only when a panel took the event; otherwise the event goes to View's default
        // handling.
        if (update)
        {
            if (mListener != null)
            {
                int hue = 0;
                float jedynki = 0;
                int green = 0;
                int red = 0;
                // Scales mHue to 0..200, so mHue 90 gives 50. Up to 100, red is hue / 100 *
                // mWhite, so mHue 180 (the left end) gives red equal to mWhite.
                hue = (int) (mHue / 18 * 10);

                // A scaled hue of 101 or more pushes hue * 2.55 past 256 and sets red to 0; of the
                // values pointToHue returns, only 360 gets there.
                if ((int) (hue * 2.55f) > 256)
                {
                    red = 0;
                } else
                {
                    red = (int) (hue * 2.55f / 255 * mWhite);
                }

                // jedynki falls from 100 at mHue 0 to 0 at 180 and to -100 at 360, and green uses
                // its size, so green is |jedynki| / 100 * mWhite. Example: mHue 90 with mWhite 255
                // gives jedynki 50 and green 127, the same as red.
                jedynki = (100 - (int) mHue / 1.8f);
                if ((int) (jedynki * 2.55f) < 0)
                {
                    green = (int) (-jedynki * 2.55f / 255 * mWhite);
                } else
                {
                    green = (int) (jedynki * 2.55f / 255 * mWhite);
                }

                // mRed and mGreen are refreshed from touches only here, inside the listener check,
                // so getColor follows touches only while a listener is set.
                mRed = red;
                mGreen = green;
                // Touch updates always pass 0 as the second argument.
                mListener.onColorChanged(Color.argb(mAlpha, red, green, mBlue), 0);
            }
            // Redraws after any accepted change, with or without a listener, so the trackers
            // follow the finger.
            invalidate();
            return true;
        }

        return super.onTouchEvent(event);
    }

    private boolean moveTrackersIfNeeded(MotionEvent event)
    {
        // Null between gestures, including right after ACTION_UP or ACTION_CANCEL.
        if (mStartTouchPoint == null)
        {
            return false;
        }

        boolean update = false;

        int startX = mStartTouchPoint.x;
        int startY = mStartTouchPoint.y;
        final RectF hRect = mHueRect;

        {
            // The hole test uses the current finger position while the panel test uses the start
            // point, so a drag into the ring's centre stops hue updates without releasing the
            // lock.
            final float x = event.getX() - hRect.centerX();
            final float y = event.getY() - hRect.centerY();
            final double c = Math.sqrt(x * x + y * y);
            // mDrawingRect and mHueRect share one width, so this radius is the band's inner edge.
            boolean isCenter = c <= (mDrawingRect.width() - (HUE_STROKE_WIDTH * 2)) / 2;

            // A current y at or below 65% of the square's side never moves the hue, which leaves
            // that lower area to the bar placed at 63% plus spacing.
            boolean isInColorRect = event.getY() >= hRect.top + hRect.width() * 0.65f;
            if (mHueRect.contains(startX, startY)
                    && !isCenter
                    && !isInColorRect
                    && (mLastTouchedPanel == PANEL_WHITE + 1
                    || mLastTouchedPanel == PANEL_HUE))
            {
                // Locking to PANEL_HUE also fails the white check below in this same call, so at
                // most one panel changes per event.
                mLastTouchedPanel = PANEL_HUE;
                mHue = pointToHue(event.getX(), event.getY());
                update = true;
            }

            if ((mLastTouchedPanel == PANEL_WHITE + 1
                    || mLastTouchedPanel == PANEL_WHITE)
                    && mWhiteRect != null
                    && mWhiteRect.contains(startX, startY))
            {// white pannel
                mLastTouchedPanel = PANEL_WHITE;
                // Only x counts on the bar; pointToWhite clamps it.
                mWhite = pointToWhite((int) event.getX());

                update = true;
            }
        }

        return update;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = 0;
        int height = 0;

        int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
        int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        widthAllowed = chooseWidth(widthMode, widthAllowed);
        heightAllowed = chooseHeight(heightMode, heightAllowed);

        // Height is the allowed width minus PANEL_SPACING; if that is too tall, height takes all
        // that is allowed and width shrinks. Example at density 1: 400 by 300 allowed gives 245
        // wide by 300 high, and 400 by 500 gives 400 by 375.
        height = (int) (widthAllowed - PANEL_SPACING);
        if (height > heightAllowed)
        {
            height = heightAllowed;
            width = (int) (height - PANEL_SPACING - SAT_VAL_PANEL_HEIGHT);
        } else
        {
            width = widthAllowed;
        }

        setMeasuredDimension(width, height);
    }

    private int chooseWidth(int mode, int size)
    {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY)
        {
            // AT_MOST is handled like EXACTLY, so the whole allowed size is claimed.
            return size;
        } else
        { // (mode == MeasureSpec.UNSPECIFIED)
            return getPrefferedWidth();
        }
    }

    private int chooseHeight(int mode, int size)
    {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY)
        {
            return size;
        } else
        { // (mode == MeasureSpec.UNSPECIFIED)
            return getPrefferedHeight();
        }
    }

    private int getPrefferedWidth()
    {
        int width = getPrefferedHeight();
        // Example: 200 + 35 + 25 gives 260 density units when the width is unspecified.
        return (int) (width + WHITE_PANEL_HEIGHT + PANEL_SPACING);
    }

    private int getPrefferedHeight()
    {
        // 200 density units, for example 400 pixels at density 2.
        int height = (int) (200 * mDensity);

        return height;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // The view minus padding and mDrawingOffset on each side; the panel rects below are built
        // from it, so it must be set first.
        mDrawingRect = new RectF();
        mDrawingRect.left = mDrawingOffset + getPaddingLeft();
        mDrawingRect.right = w - mDrawingOffset - getPaddingRight();
        mDrawingRect.top = mDrawingOffset + getPaddingTop();
        mDrawingRect.bottom = h - mDrawingOffset - getPaddingBottom();

        setUpHueRect();
        setUpSatValRect();
        setUpWhiteRect();
    }

    private int[] buildHueColorArray()
    {
        int[] hue = new int[361];

        int count = 0;
        for (int i = hue.length - 1; i >= 0; i--, count++)
        {
            hue[count] = Color.HSVToColor(new float[]{i, 1f, 1f});
        }

        return hue;
    }

    /**
     * Circle stripe.
     */
    private void setUpHueRect()
    {
        RectF dRect = mDrawingRect;

        float left = dRect.left;

        float top = dRect.top;
        // Side equal to the drawing width and aligned to its top, so the square's horizontal
        // centre line is the ring's base.
        float bottom = top + dRect.width();
        float right = dRect.right;

        mHueRect = new RectF(left, top, right, bottom);
    }

    private void setUpSatValRect()
    {
        RectF dRect = mDrawingRect;

        float left = dRect.left + (float) ((HUE_STROKE_WIDTH + 1f + mDensity * 10) * Math.sqrt(2));
        float top = dRect.top + (float) ((HUE_STROKE_WIDTH + 1f + mDensity * 10) * Math.sqrt(2));
        float right = dRect.right - (float) ((HUE_STROKE_WIDTH + 1f + mDensity * 10) * Math.sqrt(2));
        float bottom = top + right - left;

        mSatValRect = new RectF(left, top, right, bottom);
    }

    /**
     * Set the bounds for the white panel. This is a rectangle the width of the wheel and the
     * specified height.
     */
    private void setUpWhiteRect()
    {
        if (mShowWhitePanel)
        {
            final RectF dRect = mDrawingRect;
            float left = dRect.left + BORDER_WIDTH_PX;
            // The bar's top sits 63% of the ring square's side below the drawing top plus
            // PANEL_SPACING; the bar is WHITE_PANEL_HEIGHT tall and one border pixel in from each
            // side.
            float top = (float) (dRect.top + mHueRect.width() * 0.63 + PANEL_SPACING + BORDER_WIDTH_PX);
            float bottom = (float) (dRect.top + mHueRect.width() * 0.63
                    + PANEL_SPACING + WHITE_PANEL_HEIGHT + BORDER_WIDTH_PX);
            float right = dRect.right - BORDER_WIDTH_PX;

            mWhiteRect = new RectF(left, top, right, bottom);
        }
    }

    /**
     * Set a OnColorChangedListener to get notified when the color selected by the user has changed.
     *
     * @param listener
     */
    public void setOnColorChangedListener(OnColorChangedListener listener)
    {
        // May be null; onTouchEvent and setColor both check before calling it.
        mListener = listener;
    }

    /**
     * Set the color of the border surrounding all panels.
     *
     * @param color
     */
    public void setBorderColor(int color)
    {
        mBorderColor = color;
        invalidate();
    }

    /**
     * Get the color of the border surrounding all panels.
     */
    public int getBorderColor()
    {

        return mBorderColor;
    }

    /**
     * Get the current color this view is showing.
     *
     * @return the current color.
     */
    public int getColor()
    {

        // Built from the channels last stored by a touch or by setColor; blue stays 0 because
        // mBlue is never reassigned.
        return Color.argb(mAlpha, mRed, mGreen, mBlue);
    }

    /**
     * Set the color the view should show.
     *
     * @param color The color that should be selected. #argb
     */
    public void setColor(int color)
    {

        // Updates mHue and mWhite without calling the listener.
        setColor(color, 0,  false);
    }

    /**
     * Set the color this view should show.
     *
     * @param color    The color that should be selected. #argb
     * @param callback If you want to get a callback to
     *                 {@link OnColorChangedListener#onColorChanged(int, int)}.
     */
    public void setColor(int color, int bialy, boolean callback)
    {
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        mRed = red;
        mGreen = green;

        // Sums just under 256 count as full white level: the hue comes from red's share of 255,
        // and mWhite becomes 255. Example: red 200 and green 50 give mHue of about 141.2.
        if (mRed + mGreen > 247 && mRed + mGreen < 256)
        {
            mHue = ((mRed) * 180) / 255f;
            mWhite = 255;


        } else
        {

            // avoid division by zero for black
            int denom = mRed + mGreen;
            // Black sums to 0, so denom becomes 1 and both mHue and mWhite end up 0.
            if (denom < 1)
            {
                denom = 1;
            }

            // Integer division truncates the hue. Example: red 100 and green 50 give 18000 / 150 =
            // 120, with mWhite 150.
            mHue = ((mRed) * 180) / denom;
            mWhite = mRed + mGreen;
            // Sums above 255 are capped at the bar's maximum.
            if (mWhite > 255) mWhite = 255;
        }

        if (callback && mListener != null)
        {

            // The callback gets the given color's own red, green and blue with the view's alpha,
            // not values rebuilt from mHue and mWhite.
            mListener.onColorChanged(Color.argb(mAlpha, red, green, blue), bialy);

        }

        setText(Integer.toHexString(mWhite));

        invalidate();
    }

    /**
     * Get the drawing offset of the color picker view. The drawing offset is the distance from the
     * side of a panel to the side of the view minus the padding. Useful if you want to have your
     * own panel below showing the currently selected color and want to align it perfectly.
     *
     * @return The offset in pixels.
     */
    public float getDrawingOffset()
    {
        return mDrawingOffset;
    }

    /**
     * Set the color the sliders on the panels should get.
     *
     * @param color
     */
    public void setSliderTrackerColor(int color)
    {
        mSliderTrackerColor = color;
        // Only the bar tracker takes this color; the hue tracker keeps its fixed dark and light
        // rings.
        mWhiteTrackerPaint.setColor(mSliderTrackerColor);
        invalidate();
    }

    /**
     * Set the text of the white slider.
     */
    public void setText(String tekst)
    {
        mWhiteSliderText = tekst;

    }

    /**
     * Get the color the sliders on the panels will become when pressed/selected.
     */
    public int getSliderTrackerColor()
    {
        return mSliderTrackerColor;
    }

    /**
     * Interface for a callback when the color selected changed.
     */
    public interface OnColorChangedListener
    {

        /**
         * Notification that the color selected by the user has changed.
         *
         * @param color The newly selected color as a ARGB int.
         */
        void onColorChanged(int color, int bialy);
    }

}
