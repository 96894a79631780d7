/*
 * Checks how RGBW starts under Robolectric in three Bluetooth states: an enabled adapter with no
 * link, a disabled adapter, and no adapter at all. Each test sets up the shadow adapter first,
 * because the activity reads it while it is created.
 */
package de.galrador.chromoflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

@RunWith(RobolectricTestRunner.class)
public class RGBWTest {

    @Test
    public void opensOnTheStoredLayoutNotConnected() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Each stored index from 0 to 5 is tried in turn, with a fresh activity on each pass, so
        // the ViewFlipper must have at least six children.
        for (int layout = 0; layout < 6; layout++) {
            // commit() writes synchronously, so the value is already stored when the activity is
            // built and reads it.
            RuntimeEnvironment.getApplication().getSharedPreferences(RGBW.PREFS_NAME, Activity.MODE_PRIVATE).edit()
                    .putInt("layout", layout).commit();
            RGBW activity = Robolectric.buildActivity(RGBW.class).setup().get();
            // Runs the work that was posted to the main looper during setup, so the checks below
            // see its effects.
            shadowOf(activity.getMainLooper()).idle();

            assertEquals(layout, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
            assertEquals("LED Remote", ((TextView) activity.findViewById(R.id.title_left_text)).getText().toString());
            assertEquals("not connected", ((TextView) activity.findViewById(R.id.title_right_text)).getText().toString());
        }
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalEndsTheApp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RGBW activity = Robolectric.buildActivity(RGBW.class).setup().get();

        // The enable request is the first intent the activity starts for a result. Handing it back
        // as cancelled plays out the user's refusal.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAdapterEndsTheApp() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A phone starts no activity that finished in onCreate.
        RGBW activity = Robolectric.buildActivity(RGBW.class).create().get();

        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
