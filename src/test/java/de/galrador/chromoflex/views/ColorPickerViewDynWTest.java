/*
 * Touches the brightness slider of ColorPickerViewDynW and checks that the colour its listener
 * receives matches what getColor() returns afterwards.
 */
package de.galrador.chromoflex.views;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.MotionEvent;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerViewDynWTest {

    @Test
    public void theColourItShowsIsTheOneItLastReported() {
        ColorPickerViewDynW picker = new ColorPickerViewDynW(RuntimeEnvironment.getApplication());
        // Both sizes are exact, at 320 by 400, so the slider bounds given in the comment below
        // hold.
        picker.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, picker.getMeasuredWidth(), picker.getMeasuredHeight());
        final int[] reported = new int[1];
        picker.setOnColorChangedListener(new ColorPickerViewDynW.OnColorChangedListener() {
            public void onColorChanged(int color, int bialy) {
                reported[0] = color;
            }
        });

        // The brightness slider runs from x 8.5 to 311.5 at y 225.7 to 260.7; mid-way is half.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 240, 0));

        // x 160 lies 151.5 into the 303-wide slider, which is one half. The expected colour is
        // opaque with green 0x7F, half of 255, and no red or blue.
        assertEquals(0xFF007F00, reported[0]);
        assertEquals(reported[0], picker.getColor());
    }
}
