/*
 * Checks that settings written into a DrakeBundle pack into the 4-byte value built by
 * DrakeProduct.SettingsBitFieldSet and unpack again through DrakePlusProduct.SettingsBitFieldSet,
 * so the round trip passes only while both classes use the same bit positions.
 */
package com.jalbebex.loop.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.jalbebex.loop.R;
import com.jalbebex.loop.device.EnableState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Drake settings characteristic: flags and 4-bit presets packed little-endian into 4 bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class CharacteristicBitFieldSetTest {

    @Test
    public void settingsPackIntoTheirBitsAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        DrakeBundle bundle = new DrakeBundle();
        bundle.setEnableSetting(context.getString(R.string.drake_setting_voice_prompt), EnableState.ENABLED); // bit 1
        // A transitional state is packed by its target: ENABLING sets its bit just as ENABLED does
        // and reads back as ENABLED, while DISABLING leaves its bit clear and reads back as
        // DISABLED.
        bundle.setEnableSetting(context.getString(R.string.drake_setting_ear_detect), EnableState.ENABLING); // bit 8
        bundle.setEnableSetting(context.getString(R.string.drake_setting_moto_voice), EnableState.DISABLING); // bit 7 stays 0
        bundle.setIntSetting(context.getString(R.string.drake_setting_video_eq_preset), 0x3); // bits 12-15
        // Only the low 4 bits survive, so 0x1A lands as 0xA in bits 16-19; with bit 1 (0x2), bit 8
        // (0x100) and 0x3 in bits 12-15 (0x3000) the whole value is 0x000A3102.
        bundle.setIntSetting(context.getString(R.string.drake_setting_eq_preset), 0x1A); // 4 bits wide: 0xA

        byte[] value = new DrakeProduct.SettingsBitFieldSet(context).getArray(bundle);
        // 0x000A3102 little-endian
        assertArrayEquals(new byte[] {0x02, 0x31, 0x0A, 0x00}, value);

        DrakeBundle read = new DrakeBundle();
        // Reading into a fresh bundle means every value checked below comes from the four bytes
        // alone.
        new DrakePlusProduct.SettingsBitFieldSet(context).arrayToBundle(value, read);
        assertEquals(EnableState.ENABLED, read.getEnableSetting(context.getString(R.string.drake_setting_voice_prompt)));
        assertEquals(EnableState.ENABLED, read.getEnableSetting(context.getString(R.string.drake_setting_ear_detect)));
        assertEquals(EnableState.DISABLED, read.getEnableSetting(context.getString(R.string.drake_setting_moto_voice)));
        assertEquals(3, read.getIntSetting(context.getString(R.string.drake_setting_video_eq_preset)));
        assertEquals(0xA, read.getIntSetting(context.getString(R.string.drake_setting_eq_preset)));
    }
}
