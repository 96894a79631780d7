/*
 * Draws ColorPanelViewDynW into a 100 by 60 bitmap and checks one pixel, for a colour with equal
 * red and green, no blue and a white of 0.
 */
package de.galrador.chromoflex.views;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPanelViewDynWTest {

    @Test
    public void equalWhitesAboveFullBrightnessShowNeutralWhite() {
        ColorPanelViewDynW panel = new ColorPanelViewDynW(RuntimeEnvironment.getApplication());
        // Laying the view out by hand gives it the same 100 by 60 size as the bitmap, since no
        // parent measures it.
        panel.layout(0, 0, 100, 60);
        panel.setColor(Color.rgb(200, 200, 0), 0);
        Bitmap picture = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(picture));

        assertEquals(Color.rgb(254, 254, 254), picture.getPixel(20, 20));
    }
}
