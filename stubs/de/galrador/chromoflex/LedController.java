// Stand-in for the Bluetooth LED controller, a device that can't be had here (see README).
package de.galrador.chromoflex;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Stand-in for the Bluetooth LED controller, a device that can't be had here. Made with a name
 * and an address, it is a paired device of Robolectric's default adapter and serves the socket
 * that the app connects with: it reads the app's commands, keeps the controller's state, and
 * answers R1 and R2 with reports computed from that state, as ../shared/JOBS.md describes. Its
 * thread serves one link after another, keeping the state, until stop(). A test reads commands()
 * and the state fields, and calls stop() before it closes the app.
 */
public class LedController {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    private BluetoothSocket socket;
    private final List<String> commands = new ArrayList<String>();

    // live state: colour and white as percentages (white 255 after SW ff), effect, power
    public volatile int red, green, blue, white, effect, power;
    public volatile int savedRed, savedGreen, savedBlue, savedWhite, savedEffect, savedPower;
    public volatile int type;
    public volatile String pin = "1234";
    private volatile String newName;
    private volatile boolean stopped;

    public LedController(String name, String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        paired.add(device);
        shadowOf(adapter).setBondedDevices(paired);
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "LedController");
        thread.setDaemon(true);
        thread.start();
    }

    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<String>(commands);
        }
    }

    /** Serves no link after the current one, so that the next test's controller has the socket. */
    public void stop() {
        stopped = true;
    }

    private void serve() {
        try {
            while (true) {
                while (!socket.isConnected()) Thread.sleep(5);
                serveLink();
                if (stopped) return;
                // Robolectric shares one socket, which refuses to connect once closed: the next
                // connection gets a new one.
                ShadowBluetoothDevice.reset();
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // A new name is the device's name from the next connection.
                if (newName != null) shadowOf(device).setName(newName);
            }
        } catch (IOException | InterruptedException e) {
            // interrupted, or no socket to be had
        }
    }

    /** Reads and answers commands until the link ends. */
    private void serveLink() throws InterruptedException {
        try {
            InputStream in = shadowOf(socket).getOutputStreamSink();
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            StringBuilder line = new StringBuilder();
            while (socket.isConnected()) {
                if (in.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int c = in.read();
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String reply = execute(line.toString());
                line.setLength(0);
                if (reply != null) {
                    out.write((reply + "\r").getBytes());
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the link broke
        }
    }

    /** Changes the state by one command; returns the reply, if the command asks for one. */
    private String execute(String cmd) {
        synchronized (commands) {
            commands.add(cmd);
        }
        if (cmd.startsWith("K")) {
            red = Integer.parseInt(cmd.substring(1, 3), 16);
            green = Integer.parseInt(cmd.substring(3, 5), 16);
            blue = Integer.parseInt(cmd.substring(5, 7), 16);
        } else if (cmd.startsWith("SW")) {
            white = Integer.parseInt(cmd.substring(2), 16);
        } else if (cmd.startsWith("O")) {
            power = Integer.parseInt(cmd.substring(1));
        } else if (cmd.startsWith("PROG=")) {
            effect = Integer.parseInt(cmd.substring(5));
        } else if (cmd.equals("W")) {
            savedRed = red;
            savedGreen = green;
            savedBlue = blue;
            savedWhite = white;
            savedEffect = effect;
            savedPower = power;
        } else if (cmd.startsWith("L")) {
            type = Integer.parseInt(cmd.substring(1), 16);
        } else if (cmd.startsWith("NAME=")) {
            newName = cmd.substring(5);
        } else if (cmd.startsWith("PIN=")) {
            pin = cmd.substring(4);
        } else if (cmd.equals("R1")) {
            return String.format("R=%03d,%03d,%03d,%03d,%03d,%03d,%03d,%03d,%d,%d,%d,%d,%d",
                    red, green, blue, white, savedRed, savedGreen, savedBlue, savedWhite,
                    type, effect, power, savedEffect, savedPower);
        } else if (cmd.equals("R2")) {
            return String.format("S=%d,%d,%d,%d,%d", type, effect, power, savedEffect, savedPower);
        }
        return null;
    }
}
