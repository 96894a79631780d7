package de.galrador.chromoflex;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * The app's Bluetooth link to the LED controller, a serial-port-profile device. The phone only
 * connects out. Every state change, the connected device's name, each reply line and each failure
 * goes to RGBW's handler. States: 0 none, 1 listening (ready, not connected), 2 connecting,
 * 3 connected.
 */
public class BluetoothService {
    /**
     * The well-known Serial Port Profile service UUID, which the controller's RFCOMM socket is
     * looked up by.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Read and written only under this object's lock, so the reply thread, the connect thread and
     * the UI agree on it.
     */
    private int mState = 0;
    // Only the threads held here report; a thread dropped by start, connect or stop stays silent.
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * Reports every call, even one that sets the state it already had.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(RGBW.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** Drops any link or attempt and waits, ready to connect. */
    public synchronized void start() {
        cancelThreads();
        setState(1);
    }

    /** Drops any link or attempt and connects to the device on a background thread. */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        setState(2);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    public synchronized void stop() {
        cancelThreads();
        setState(0);
    }

    /** Writes to the connected controller; does nothing while not connected. */
    public void write(byte[] out) {
        ConnectedThread link;
        synchronized (this) {
            if (mState != 3) return;
            link = mConnectedThread;
        }
        link.write(out);
    }

    /**
     * Callers hold the lock. Closing the socket ends a blocked connect or read. Because the field
     * is cleared here, that thread then finds itself no longer held and stays silent.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(ConnectThread attempt, BluetoothSocket socket, BluetoothDevice device) {
        // An attempt that start, connect or stop has superseded keeps no socket and reports
        // nothing.
        if (attempt != mConnectThread) {
            close(socket);
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // The name goes out before state 3, so the handler knows it by the time it sees
        // "connected".
        send(RGBW.MESSAGE_DEVICE_NAME, RGBW.DEVICE_NAME, device.getName());
        setState(3);
    }

    /** A failed attempt or a lost link: toasts and returns to listening, unless the app ended it. */
    private synchronized void ended(Thread thread, String text) {
        // A thread the app already dropped ends silently, with no toast and no state change.
        if (thread != mConnectThread && thread != mConnectedThread) return;
        mConnectThread = null;
        mConnectedThread = null;

        send(RGBW.MESSAGE_TOAST, RGBW.TOAST, text);
        setState(1);
    }

    /** Hands the handler a message whose data holds one string. */
    private void send(int what, String key, String value) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // already gone
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        /**
         * Volatile because cancel reads it on another thread while run may still be assigning it.
         */
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        public void run() {
            // Discovery slows a connection down.
            mAdapter.cancelDiscovery();
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
            } catch (IOException e) {
                // mSocket is null if creating the socket failed; close allows that.
                close(mSocket);
                ended(this, "Unable to connect device");
                return;
            }
            connected(this, mSocket, mDevice);
        }

        void cancel() {
            close(mSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        /** Hands on each reply line whole; the controller ends it with \r, and \n may follow. */
        public void run() {
            StringBuilder line = new StringBuilder();
            try {
                InputStream in = mSocket.getInputStream();
                int c;
                // The stream is read a byte at a time and each byte is taken as one char, so only
                // single-byte text comes through intact.
                while ((c = in.read()) >= 0) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                    } else if (line.length() > 0) {
                        mHandler.obtainMessage(RGBW.MESSAGE_READ, line.length(), -1, line.toString())
                                .sendToTarget();
                        line.setLength(0);
                    }
                }
            } catch (IOException e) {
                // the link is gone
            }
            // End of stream and an IOException both land here.
            ended(this, "Device connection was lost");
        }

        void write(byte[] buffer) {
            try {
                mSocket.getOutputStream().write(buffer);
            } catch (IOException e) {
                // a lost link is reported by the reading thread
            }
        }

        void cancel() {
            close(mSocket);
        }
    }
}
