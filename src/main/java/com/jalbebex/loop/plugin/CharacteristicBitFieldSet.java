package com.jalbebex.loop.plugin;

import com.jalbebex.loop.device.EnableState;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bit layout of a characteristic value of a fixed byte length, keyed by setting name. The value is
 * little-endian, like the other characteristic values read here: bit 0 is the lowest bit of the
 * first byte. getArray packs a SettingBundle's settings into the value and arrayToBundle reads a
 * value back into the bundle. Bits no field covers are sent as 0.
 */
public class CharacteristicBitFieldSet extends LinkedHashMap<String, CharacteristicBitFieldSet.BitField> {
    private final int mLength;

    public CharacteristicBitFieldSet(int length) {
        mLength = length;
    }

    /**
     * A run of width bits starting at bit start.
     */
    public static abstract class BitField {
        protected final int mStart;
        protected final int mWidth;

        public BitField(int start, int width) {
            mStart = start;
            mWidth = width;
        }

        /** The setting named key, as the raw field value. */
        protected abstract long read(SettingBundle bundle, String key);

        /** Stores the raw field value into the setting named key. */
        protected abstract void write(SettingBundle bundle, String key, long value);

        long mask() {
            return (1L << mWidth) - 1;
        }
    }

    /**
     * One bit: set while the setting is ENABLED or being enabled.
     */
    public static class EnableStateBitField extends BitField {
        public EnableStateBitField(int bit) {
            super(bit, 1);
        }

        @Override
        protected long read(SettingBundle bundle, String key) {
            EnableState state = bundle.getEnableSetting(key);
            return (state == EnableState.ENABLED || state == EnableState.ENABLING) ? 1 : 0;
        }

        @Override
        protected void write(SettingBundle bundle, String key, long value) {
            bundle.setEnableSetting(key, value != 0 ? EnableState.ENABLED : EnableState.DISABLED);
        }
    }

    /**
     * An unsigned number of width bits.
     */
    public static class IntBitField extends BitField {
        public IntBitField(int start, int width) {
            super(start, width);
        }

        @Override
        protected long read(SettingBundle bundle, String key) {
            return bundle.getIntSetting(key);
        }

        @Override
        protected void write(SettingBundle bundle, String key, long value) {
            bundle.setIntSetting(key, (int) value);
        }
    }

    public byte[] getArray(SettingBundle bundle) {
        long bits = 0;
        for (Map.Entry<String, BitField> e : entrySet()) {
            BitField field = e.getValue();
            bits |= (field.read(bundle, e.getKey()) & field.mask()) << field.mStart;
        }
        byte[] value = new byte[mLength];
        for (int i = 0; i < mLength; i++) {
            value[i] = (byte) (bits >>> (8 * i));
        }
        return value;
    }

    /**
     * Bytes beyond the set's length are ignored; missing bytes read as 0.
     */
    public void arrayToBundle(byte[] value, SettingBundle bundle) {
        long bits = 0;
        for (int i = 0; i < mLength && i < value.length; i++) {
            bits |= (value[i] & 0xffL) << (8 * i);
        }
        for (Map.Entry<String, BitField> e : entrySet()) {
            BitField field = e.getValue();
            field.write(bundle, e.getKey(), (bits >>> field.mStart) & field.mask());
        }
    }
}
