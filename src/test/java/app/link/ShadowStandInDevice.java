/*
 * Each socket gets its own daemon thread that waits about 10 s for the app to connect it, then
 * relays both ways: frames from DroneStandIn go into the socket's input feeder, and bytes the app
 * writes are polled from its output sink and passed to the link's receive. lastSocket and
 * dropLinks are static and volatile, so the test thread and the pump threads see the same values.
 */
package app.link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.protocol.DroneStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

/**
 * Robolectric glue (registered in robolectric.properties): every RFCOMM socket the app creates is
 * a new one, served by the drone stand-in from the moment the app connects it until it closes it,
 * or until a test drops the link: then the stand-in's end goes away unannounced.
 */
@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {
    static volatile BluetoothSocket lastSocket;
    static volatile boolean dropLinks;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        // A new socket for every call, so a reconnect gets a socket of its own.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        lastSocket = socket;
        Thread pump = new Thread(() -> serve(socket), "drone stand-in");
        // A daemon thread, so a pump still waiting or polling does not keep the test JVM running.
        pump.setDaemon(true);
        pump.start();
        return socket;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // Secure and insecure requests get the same served socket.
        return createInsecureRfcommSocketToServiceRecord(uuid);
    }

    private static void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        PipedOutputStream toApp = shadow.getInputStreamFeeder();
        PipedInputStream fromApp = shadow.getOutputStreamSink();
        try {
            // More than 2000 waits of 5 ms, about 10 s, without a connect ends the thread.
            for (int wait = 0; !socket.isConnected(); wait++) {
                if (wait > 2000) {
                    return;
                }
                Thread.sleep(5);
            }
            // IOException cannot leave the lambda as a checked exception, so it is wrapped.
            DroneStandIn.Link link = DroneStandIn.get().connect(frame -> {
                try {
                    toApp.write(frame);
                    toApp.flush();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            byte[] buffer = new byte[1024];
            // Polled, as a piped read would block on a writer thread that has ended.
            while (socket.isConnected()) {
                // Returns without closing toApp, so the app gets no end of stream from this side.
                if (dropLinks) {
                    return;
                }
                int n = Math.min(fromApp.available(), buffer.length);
                if (n > 0) {
                    // read is asked for no more than available reported, so it returns without
                    // blocking.
                    link.receive(buffer, fromApp.read(buffer, 0, n));
                } else {
                    Thread.sleep(5);
                }
            }
            // The app's read then sees the end of the stream.
            toApp.close();
        } catch (IOException | UncheckedIOException | InterruptedException e) {
            // the app's end is gone
        }
    }
}
