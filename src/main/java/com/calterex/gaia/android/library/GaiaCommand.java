package com.calterex.gaia.android.library;

import com.jalbebex.loop.bluetooth.gaia.EventId;
import com.jalbebex.loop.bluetooth.gaia.Gaia;
import com.jalbebex.loop.bluetooth.gaia.KnownCommand;
import com.jalbebex.loop.bluetooth.gaia.Status;

import java.util.Arrays;

/**
 * One received GAIA frame (see Gaia.frame for the layout), split into vendor, command id and
 * payload. For an acknowledgement, payload byte 0 is the status; for an event notification, it is
 * the event id.
 */
public class GaiaCommand {
    private final int mVendorId;
    private final int mCommandId;
    private final byte[] mPayload;

    public GaiaCommand(byte[] packet, int length) {
        mVendorId = (packet[4] & 0xFF) << 8 | (packet[5] & 0xFF);
        mCommandId = (packet[6] & 0xFF) << 8 | (packet[7] & 0xFF);
        int payloadLength = Math.min(packet[3] & 0xFF, length - Gaia.HEADER_LENGTH);
        mPayload = Arrays.copyOfRange(packet, Gaia.HEADER_LENGTH, Gaia.HEADER_LENGTH + Math.max(0, payloadLength));
    }

    /** Null for a command the app does not know. */
    public KnownCommand getCommand() {
        return KnownCommand.find(mVendorId, mCommandId);
    }

    public boolean isAcknowledgement() {
        return (mCommandId & 0x8000) != 0;
    }

    public Status getStatus() {
        return mPayload.length > 0 ? Status.valueOf(mPayload[0] & 0xFF) : null;
    }

    /** The event of an event notification; null for any other frame. */
    public EventId getEventId() {
        KnownCommand c = getCommand();
        if (isAcknowledgement() || mPayload.length == 0
                || (c != KnownCommand.EventNotification && c != KnownCommand.MotoEventNotification)) {
            return null;
        }
        return EventId.valueOf(mPayload[0] & 0xFF);
    }

    /** Payload byte at the index; 0 past the end. */
    public byte getByte(int index) {
        return index < mPayload.length ? mPayload[index] : 0;
    }

    /** Big-endian 16-bit value at the index. */
    public int getShort(int index) {
        return (getByte(index) & 0xFF) << 8 | (getByte(index + 1) & 0xFF);
    }

    /** The 16-bit value following the status or event byte. */
    public int getShort() {
        return getShort(1);
    }

    /** The byte following the status or event byte, as a flag. */
    public boolean getBoolean() {
        return getByte(1) != 0;
    }

    public byte[] getRawPayload() {
        return mPayload;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : mPayload) {
            sb.append(Gaia.hexb(b));
        }
        return "GaiaCommand{" + (getCommand() != null ? getCommand() : String.format("0x%04X/0x%04X", mVendorId, mCommandId))
                + (isAcknowledgement() ? " ack" : "") + " payload=" + sb + "}";
    }
}
