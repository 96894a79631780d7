/*
 * Drives BluetoothService under Robolectric through a main-looper handler that records each
 * message as a short string, so a test can compare the exact sequence of events. The tests feed
 * and read the shadow streams of the socket made in setUp as the service's link.
 */
package de.galrador.chromoflex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private final List<String> events = new ArrayList<String>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case RGBW.MESSAGE_STATE_CHANGE: events.add("state " + msg.arg1); break;
            case RGBW.MESSAGE_DEVICE_NAME: events.add("name " + msg.getData().getString(RGBW.DEVICE_NAME)); break;
            // arg1 is the reply's length and obj is its text, as ConnectedThread sends them.
            case RGBW.MESSAGE_READ: events.add("read " + msg.arg1 + " " + msg.obj); break;
            case RGBW.MESSAGE_TOAST: events.add("toast " + msg.getData().getString(RGBW.TOAST)); break;
            }
        }
    };
    private BluetoothService service;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("Strip");
        // Made with the service's UUID, so that its shadow reaches the streams the service reads
        // and writes.
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        service = new BluetoothService(RuntimeEnvironment.getApplication(), handler);
    }

    /** Waits for the expected events, 5 s at most, then 100 ms more for any that should not come. */
    private void waitFor(String... expected) {
        for (int i = 0, extra = 0; i < 500 && extra < 10; i++) {
            // extra starts counting only once enough events are in. Ten more 10 ms rounds then
            // pass, so any surplus event makes the equality fail.
            if (events.size() >= expected.length) extra++;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(Arrays.asList(expected), events);
    }

    private void connect() {
        service.connect(device);
        // The name comes before state 3 because connected() sends it before calling setState(3).
        waitFor("state 2", "name Strip", "state 3");
        events.clear();
    }

    @Test
    public void connectingReportsConnectingThenTheNameThenConnected() throws IOException {
        connect();
        assertEquals(3, service.getState());
        service.write("R1\r".getBytes());
        byte[] sent = new byte[3];
        // The bytes go out unchanged: three bytes are written and the same three are read from the
        // socket's output sink.
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertEquals("R1\r", new String(sent));
    }

    @Test
    public void aReplyInTwoPiecesIsHandedOnOnceAndWhole() throws IOException {
        connect();
        shadowOf(socket).getInputStreamFeeder().write("S=0,1".getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        // With no line end yet, no read event may come, even though the input stream is already
        // drained.
        waitFor();
        assertEquals(0, socket.getInputStream().available());
        shadowOf(socket).getInputStreamFeeder().write(",1,0,0\r\n".getBytes());
        // One event of 11 characters arrives. The \n after the \r finds the line empty and sends
        // nothing.
        waitFor("read 11 S=0,1,1,0,0");
    }

    @Test
    public void aFailedConnectToastsAndListensAgain() throws IOException {
        socket.close();
        // The connect exception makes ConnectThread's connect fail, so ended() toasts and returns
        // to listening.
        shadowOf(socket).setConnectException(new IOException("refused"));
        service.connect(device);
        waitFor("state 2", "toast Unable to connect device", "state 1");
        assertEquals(1, service.getState());
    }

    @Test
    public void aLostLinkToastsAndListensAgain() throws IOException {
        connect();
        // Closing the feeder ends the reader's loop. No state 2 or name appears, because connect()
        // cleared those events.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor("toast Device connection was lost", "state 1");
        assertEquals(1, service.getState());
    }

    @Test
    public void aStopReportsNoLoss() throws IOException {
        connect();
        service.stop();
        // stop() has already dropped the reading thread, so ended() ignores its end and only state
        // 0 arrives.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor("state 0");
        assertEquals(0, service.getState());
    }
}
