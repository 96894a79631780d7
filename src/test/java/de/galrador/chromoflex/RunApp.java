package de.galrador.chromoflex;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

/**
 * Starts the app as a phone would, with Bluetooth on and the stand-in controller paired: prints
 * RGBW's title and writes a picture of its window to target/rgbw.png. Run it with
 * mvn -B -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pairs a device named "LED Controller" with the default adapter before startup, so RGBW
        // has one to find.
        new LedController("LED Controller", "00:11:22:AA:BB:CC");
        RGBW activity = Robolectric.buildActivity(RGBW.class).setup().get();
        // Lets startup work queued on the main looper finish before the title and picture are
        // taken.
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.title_left_text)).getText()
                + " | " + ((TextView) activity.findViewById(R.id.title_right_text)).getText());

        View window = activity.getWindow().getDecorView();
        // Window size comes from setup()'s layout; a zero width or height would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Relative to the working directory, so target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/rgbw.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/rgbw.png");
    }
}
