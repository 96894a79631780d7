/*
 * Touches the slider of ColorPickerView1CH once and checks what its listener reports. The level
 * goes into the red channel, while alpha, green, blue and the white value come back as they were
 * set.
 */
package de.galrador.chromoflex.views;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerView1CHTest {

    @Test
    public void aTouchOnTheSliderReportsItsLevelInRedAndKeepsTheRest() {
        ColorPickerView1CH picker = new ColorPickerView1CH(RuntimeEnvironment.getApplication());
        // The width is fixed at 300 and the height is left unspecified, so the view chooses its
        // own height, which the layout call then adopts.
        picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        picker.layout(0, 0, picker.getMeasuredWidth(), picker.getMeasuredHeight());
        picker.setColor(Color.argb(200, 10, 20, 30), 42, false);
        final int[] reported = new int[2];
        picker.setOnColorChangedListener(new ColorPickerView1CH.OnColorChangedListener() {
            public void onColorChanged(int color, int white) {
                reported[0] = color;
                reported[1] = white;
            }
        });

        // The slider runs from x 24.5 to 275.5 (offset 3, margin 20, border 1) at y 16.5 to 53.5.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 35, 0));

        // x 150 lies 125.5 into the 251-wide slider, which is exactly half, and half of 255
        // truncates to 127.
        assertEquals(Color.argb(200, 127, 20, 30), reported[0]);
        assertEquals(42, reported[1]);
    }
}
