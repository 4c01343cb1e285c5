/*
 * Runs a GAIA connect against a scripted headset on Robolectric's RFCOMM socket shadow, then
 * checks the stored battery level and a battery-threshold registration. Peer reads the frames the
 * app writes to the socket, records them and writes back an acknowledgement for each, with a
 * battery reading for the battery command. The test connects, waits for the stored level from the
 * connect-time query, then changes the peer's reading and sends an explicit GAIA_SEND. It then
 * replays the threshold-registration start that the product queued and inspects the frame the peer
 * received.
 */
package com.jalbebex.loop.bluetooth;

import static com.jalbebex.loop.LooperTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.jalbebex.loop.BluetoothService;
import com.jalbebex.loop.bluetooth.gaia.EventId;
import com.jalbebex.loop.bluetooth.gaia.Gaia;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.plugin.BaseProduct;
import com.jalbebex.loop.plugin.enablers.GaiaEnabled;
import com.jalbebex.loop.plugin.manager.PluginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GAIA headset on the (shadow) RFCOMM socket: the app connects, asks for the battery level, the
 * headset answers and the stored battery follows; the product then registers battery thresholds.
 */
@RunWith(RobolectricTestRunner.class)
public class GaiaBatteryTest {

    private static final String ADDRESS = "00:11:22:33:44:30";
    private Peer peer;
    /**
     * Held in a field so tearDown can destroy the service after a failed assertion.
     */
    private ServiceController<BluetoothService> service;

    /** The headset's side: answers each GAIA command with a success acknowledgement. */
    static class Peer extends Thread {
        final InputStream in;
        final OutputStream out;
        /**
         * Every complete frame received, oldest first; copy-on-write, so the test thread can scan
         * it while the peer thread appends.
         */
        final List<byte[]> received = new CopyOnWriteArrayList<>();
        /**
         * Read for each battery acknowledgement, and volatile so the next reply sees a change made
         * by the test thread.
         */
        volatile int batteryMillivolts;

        /**
         * Crosses the socket's streams: what the app writes arrives on in, and what is written to
         * out is what the app reads.
         */
        Peer(ShadowBluetoothSocket socket, int millivolts) {
            in = socket.getOutputStreamSink();
            out = socket.getInputStreamFeeder();
            batteryMillivolts = millivolts;
            // A daemon thread, so a peer left blocked on a read does not keep the JVM alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    int b = in.read();
                    // Bytes before a 0xFF start byte are skipped, so the reader resynchronises on
                    // the next frame.
                    if (b != 0xFF) continue;
                    // The seven bytes after the start byte: head[2] is frame byte 3, the payload
                    // length, and frame bytes 4-5 and 6-7 are the vendor and command, big-endian,
                    // as GaiaRulesTest pins down.
                    byte[] head = new byte[7];
                    readFully(head);
                    // The frame size is 8 header bytes plus the payload, so a length of 3 gives an
                    // 11-byte frame.
                    byte[] frame = new byte[8 + (head[2] & 0xFF)];
                    frame[0] = (byte) 0xFF;
                    System.arraycopy(head, 0, frame, 1, 7);
                    readFully(frame, 8, frame.length - 8);
                    received.add(frame);
                    int vendor = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
                    int command = (frame[6] & 0xFF) << 8 | (frame[7] & 0xFF);
                    // The battery acknowledgement payload is status byte 0 (success) followed by
                    // the millivolts in big-endian order: 3700 is 0x0E74, sent as 0x0E, 0x74. Any
                    // other command gets the status byte alone.
                    byte[] ack = command == KnownCommand.GetCurrentBatteryLevel.id
                            ? new byte[]{0, (byte) (batteryMillivolts >> 8), (byte) batteryMillivolts}
                            : new byte[]{0};
                    // Setting bit 15 of the command marks the frame as an acknowledgement of that
                    // command, and the whole ack array is sent as the payload.
                    byte[] reply = Gaia.frame(vendor, command | 0x8000, ack, ack.length);
                    out.write(reply);
                    out.flush();
                }
            } catch (Exception e) {
                // socket closed
            }
            try {
                // After the socket fails, the thread parks until tearDown interrupts it.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // done
            }
        }

        private void readFully(byte[] b) throws Exception {
            readFully(b, 0, b.length);
        }

        private void readFully(byte[] b, int off, int len) throws Exception {
            // Loops because a stream read may return fewer bytes than were asked for.
            while (len > 0) {
                int n = in.read(b, off, len);
                off += n;
                len -= n;
            }
        }

        /**
         * Returns the most recent received frame whose command bytes match, or null if none has
         * arrived.
         */
        byte[] lastOf(KnownCommand c) {
            byte[] last = null;
            for (byte[] f : received) {
                if (((f[6] & 0xFF) << 8 | (f[7] & 0xFF)) == c.id) last = f;
            }
            return last;
        }
    }

    @After
    public void tearDown() {
        // The service is destroyed first, then the peer is interrupted.
        if (service != null) service.destroy();
        if (peer != null) peer.interrupt();
    }

    /**
     * Reads the stored device's cached battery level as a boxed Float, which is null before any
     * level is stored.
     */
    private Float battery() {
        return PluginManager.get().getDeviceForProductSpecificId(ADDRESS).fastBundle.batteryLevel;
    }

    @Test
    public void batteryCommandAnswerUpdatesStoredBattery() throws Exception {
        Context app = BtTestSupport.signedInPhone();
        BluetoothDevice headset = BtTestSupport.headset(ADDRESS, "VerveLoop", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        ((BaseProduct<?>) PluginManager.get().getProductForProductId("o2"))
                .getOrCreateDeviceForProductSpecificId(app.getContentResolver(), ADDRESS).save(app);
        // Robolectric hands out one RFCOMM socket; the headset listens on its far end
        peer = new Peer(shadowOf(headset.createRfcommSocketToServiceRecord(UUID.randomUUID())), 3700);
        peer.start();

        Intent connect = BtTestSupport.task("CONNECT_DEVICE", headset);
        connect.putExtra("com.jalbebex.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
        // The connect is the service's first task here, and the GaiaEnabled extra selects the GAIA
        // path over the socket the peer already holds.
        service = BtTestSupport.start(connect);
        // the product's connect commands include a battery query: 3700 mV is the 30% bucket
        await(() -> battery() != null && battery() == 0.30f);

        // Only the peer's next reading changes; the explicit GAIA_SEND makes the service ask
        // again, and the stored level is expected to move to 0.60.
        peer.batteryMillivolts = 4000;
        Intent send = BtTestSupport.task("GAIA_SEND", headset);
        send.putExtra("com.jalbebex.loop.bluetoothservice.extra.GAIA_COMMAND", KnownCommand.GetCurrentBatteryLevel);
        BtTestSupport.send(service, send);
        await(() -> battery() == 0.60f);

        // the product asks to hear when the level leaves the bucket; the service passes it on
        Intent register = null;
        Intent i;
        // Drains queued startService calls and keeps the last one whose EVENT extra is the
        // low-battery threshold.
        while ((i = shadowOf((Application) app).getNextStartedService()) != null) {
            if (EventId.BATTERY_LOW_THRESHOLD == i.getSerializableExtra("com.jalbebex.loop.bluetoothservice.extra.EVENT")) register = i;
        }
        assertNotNull(register);
        // Handed to the running service as a task, which should then write a RegisterNotification
        // frame to the peer.
        BtTestSupport.send(service, register);
        await(() -> peer.lastOf(KnownCommand.RegisterNotification) != null);
        byte[] frame = peer.lastOf(KnownCommand.RegisterNotification);
        // Byte 3 is the payload length: the event id plus a two-byte value.
        assertEquals(3, frame[3]);
        assertEquals(EventId.BATTERY_LOW_THRESHOLD.ordinal(), frame[8]);
        // The two value bytes, read big-endian, hold the threshold the service sent, which the
        // test expects to be 3921.
        assertEquals(3921, (frame[9] & 0xFF) << 8 | (frame[10] & 0xFF));
    }
}
