/*
 * Declares a Serializable store that sets and reads settings by string key, holding either int
 * values or EnableState values.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.device.EnableState;

import java.io.Serializable;

public interface SettingBundle extends Serializable {

	public void setIntSetting(String key, int value);

	public int getIntSetting(String key);

	public void setEnableSetting(String key, EnableState value);

	public EnableState getEnableSetting(String key);
}
