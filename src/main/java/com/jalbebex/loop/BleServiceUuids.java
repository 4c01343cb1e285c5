/*
 * Holds the service UUIDs and maps a UUID back to the name of the public field holding it.
 */
package com.jalbebex.loop;

import java.lang.reflect.Field;
import java.util.UUID;

public final class BleServiceUuids {

	public static final UUID Hubble_Connect_Service =  UUID.fromString("80000d20-3c4f-44be-b5f3-e302e1f59da9");

	private BleServiceUuids() {

	}

	/**
	 * Unknown UUIDs give their string form and null gives "null"; get(null) works because the
	 * fields are static.
	 */
	public static String getUuidName(UUID uuid) {
		if (uuid == null) {
			return "" + uuid;
		}

		// look up the name of the public field holding this uuid
		Field[] fields = BleServiceUuids.class.getFields();
		for (Field field : fields) {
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
