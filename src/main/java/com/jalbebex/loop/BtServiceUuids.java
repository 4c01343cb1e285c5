package com.jalbebex.loop;

import android.os.ParcelUuid;

import java.lang.reflect.Field;

/**
 * Bluetooth classic service UUIDs a headset reports in its SDP record, named like
 * BleServiceUuids names the GATT services.
 */
public final class BtServiceUuids {

	public static final ParcelUuid Serial_Port = ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid Headset = ParcelUuid.fromString("00001108-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid Audio_Sink = ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid AV_Remote_Control_Target = ParcelUuid.fromString("0000110c-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid AV_Remote_Control = ParcelUuid.fromString("0000110e-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid Handsfree = ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb");
	public static final ParcelUuid Gaia = ParcelUuid.fromString("00001107-d102-11e1-9b23-00025b00a5a5");

	private BtServiceUuids() {

	}

	/**
	 * Returns the name of the public field holding this UUID, or its string form; null gives
	 * "null".
	 */
	public static String getUuidName(ParcelUuid uuid) {
		if (uuid == null) {
			return "" + uuid;
		}

		for (Field field : BtServiceUuids.class.getFields()) {
			try {
				if (uuid.equals(field.get(null))) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {

			}
		}

		return "" + uuid;
	}
}
