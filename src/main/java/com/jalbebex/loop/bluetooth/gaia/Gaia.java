package com.jalbebex.loop.bluetooth.gaia;

/**
 * GAIA frame layout: 0xFF start byte, version, flags, payload length, 16-bit vendor id, 16-bit
 * command id (both big-endian), then the payload. The 8 header bytes plus the payload make the
 * frame; no checksum is added (flags 0).
 */
public final class Gaia {
    public static final byte SOF = (byte) 0xFF;
    public static final byte VERSION = 0x01;
    public static final int HEADER_LENGTH = 8;

    private Gaia() {
    }

    public static byte[] frame(int vendorId, int commandId, byte[] data, int length) {
        byte[] frame = new byte[HEADER_LENGTH + length];
        frame[0] = SOF;
        frame[1] = VERSION;
        frame[2] = 0;
        frame[3] = (byte) length;
        frame[4] = (byte) (vendorId >>> 8);
        frame[5] = (byte) vendorId;
        frame[6] = (byte) (commandId >>> 8);
        frame[7] = (byte) commandId;
        if (length > 0) {
            System.arraycopy(data, 0, frame, HEADER_LENGTH, length);
        }
        return frame;
    }

    /** Two lower-case hex digits of the byte, e.g. 0x0A gives "0a". */
    public static String hexb(byte b) {
        return String.format("%02x", b & 0xFF);
    }
}
