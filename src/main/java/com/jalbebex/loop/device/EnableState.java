package com.jalbebex.loop.device;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * State of an on/off setting of a device, including the transitions while the device is asked
 * to change it.
 */
public enum EnableState {
	DISABLED,
	ENABLED,
	ENABLING,
	DISABLING;

	/**
	 * Reads a stored setting: the enum's name, or a plain boolean as older bundles stored it.
	 */
	public static final JsonDeserializer<EnableState> DESERIALIZER = new JsonDeserializer<EnableState>() {
		@Override
		public EnableState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			if (json == null || json.isJsonNull()) {
				return null;
			}
			JsonPrimitive p = json.getAsJsonPrimitive();
			if (p.isBoolean()) {
				return p.getAsBoolean() ? ENABLED : DISABLED;
			}
			try {
				return EnableState.valueOf(p.getAsString());
			} catch (IllegalArgumentException e) {
				throw new JsonParseException("Unknown EnableState " + p, e);
			}
		}
	};
}
