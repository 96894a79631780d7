/*
 * Checks DeviceListActivity under Robolectric with the default adapter enabled. A tap on a paired
 * device returns its address, a scan adds a found device to the second list, and a tap on the
 * placeholder row returns nothing. Each device comes from getRemoteDevice, with its name set
 * through its shadow.
 */
package de.galrador.chromoflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    @Test
    public void aTapOnAPairedDeviceReturnsItsAddress() {
        // Set before the activity is built, because onCreate reads the bonded devices only once.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("Strip", "00:11:22:AA:BB:CC")));
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

        assertEquals("Strip\n00:11:22:AA:BB:CC", list(activity, R.id.paired_devices).getItemAtPosition(0));
        // The listener cuts the last 17 characters of this row, which are exactly the address.
        shadowOf(list(activity, R.id.paired_devices)).performItemClick(0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("00:11:22:AA:BB:CC",
                shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void aDeviceFoundInAScanJoinsTheSecondList() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The click runs doDiscovery, which starts discovery and sets the scanning title.
        activity.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(activity.getString(R.string.scanning), activity.getTitle().toString());

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("Lamp", "00:11:22:DD:EE:FF")));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling the main looper delivers both broadcasts to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // There is one row only, because the placeholder is added only when the list is still
        // empty at the finished broadcast.
        assertEquals(1, list(activity, R.id.new_devices).getCount());
        assertEquals("Lamp\n00:11:22:DD:EE:FF", list(activity, R.id.new_devices).getItemAtPosition(0));
        assertEquals(activity.getString(R.string.select_device), activity.getTitle().toString());
    }

    @Test
    public void aTapOnTheNonePairedLineReturnsNothing() {
        // No bonded devices were set, so the first row is the placeholder.
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals(activity.getString(R.string.none_paired), list(activity, R.id.paired_devices).getItemAtPosition(0));

        shadowOf(list(activity, R.id.paired_devices)).performItemClick(0);

        // The placeholder has no line break, so the tap is ignored and the result stays the one
        // set in onCreate.
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
