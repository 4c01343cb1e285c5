/*
 * Pins the GAIA wire format by building frames with Gaia.frame and parsing them back with the
 * library's GaiaCommand. It covers the byte layout of a command, reading an acknowledgement's
 * status and value, reading an event's id, and rejecting a command from another vendor.
 */
package com.jalbebex.loop.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calterex.gaia.android.library.GaiaCommand;
import com.jalbebex.loop.bluetooth.gaia.EventId;
import com.jalbebex.loop.bluetooth.gaia.Gaia;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.bluetooth.gaia.Status;

import org.junit.Test;

/** GAIA framing and the command and event numbers on the wire. */
public class GaiaRulesTest {

    @Test
    public void frameCarriesLengthVendorAndCommandBigEndian() {
        // Only the first 3 of the 4 payload bytes are framed, because the length argument wins
        // over the array size.
        byte[] f = Gaia.frame(KnownCommand.RegisterNotification.vendor.id, KnownCommand.RegisterNotification.id,
                new byte[]{3, 0x01, 0x2C, 9}, 3);
        // The layout is 0xFF start, two fixed bytes, payload length 3, vendor 0x000A, command
        // 0x4001, then the payload.
        assertArrayEquals(new byte[]{(byte) 0xFF, 1, 0, 3, 0x00, 0x0A, 0x40, 0x01, 3, 0x01, 0x2C}, f);
        // A null payload with length 0 yields just the 8 header bytes.
        assertEquals(8, Gaia.frame(0x000A, 0x0300, null, 0).length);
    }

    @Test
    public void acknowledgementsAndEventsAreReadBack() {
        // Status byte 0 reads as SUCCESS, and the two bytes after it, 0x0FA0, read back as 4000.
        byte[] ack = Gaia.frame(0x000A, KnownCommand.GetCurrentBatteryLevel.id | 0x8000,
                new byte[]{0, 0x0F, (byte) 0xA0}, 3);
        GaiaCommand a = new GaiaCommand(ack, ack.length);
        assertTrue(a.isAcknowledgement());
        assertEquals(KnownCommand.GetCurrentBatteryLevel, a.getCommand());
        assertEquals(Status.SUCCESS, a.getStatus());
        assertEquals(4000, a.getShort());
        assertNull("an acknowledgement is no event", a.getEventId());

        // An event notification's first payload byte is the event id, and here 4 reads back as
        // BATTERY_HIGH_THRESHOLD.
        byte[] ev = Gaia.frame(0x000A, KnownCommand.EventNotification.id, new byte[]{4, 0x10, 0x00}, 3);
        GaiaCommand e = new GaiaCommand(ev, ev.length);
        assertFalse(e.isAcknowledgement());
        assertEquals(EventId.BATTERY_HIGH_THRESHOLD, e.getEventId());

        byte[] other = Gaia.frame(0x1234, 0x0302, null, 0);
        assertNull("another vendor's command is unknown", new GaiaCommand(other, other.length).getCommand());
    }
}
