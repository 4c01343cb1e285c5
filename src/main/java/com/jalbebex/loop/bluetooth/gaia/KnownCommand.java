package com.jalbebex.loop.bluetooth.gaia;

/**
 * GAIA commands the app sends or handles: a vendor id plus a 16-bit command id. Bit 15 of the id
 * on the wire marks an acknowledgement, so the ids here have it clear; a "get" is its "set" with
 * bit 7 set.
 */
public enum KnownCommand {
    SetLedControl(Vendor.GAIA, 0x0207),
    GetLedControl(Vendor.GAIA, 0x0287),
    SetVoicePromptControl(Vendor.GAIA, 0x020A),
    GetVoicePromptControl(Vendor.GAIA, 0x028A),
    SwitchEqControl(Vendor.GAIA, 0x020D),
    SetAudioPromptLanguage(Vendor.GAIA, 0x0212),
    GetPowerConfiguration(Vendor.GAIA, 0x0184),
    GetApiVersion(Vendor.GAIA, 0x0300),
    GetCurrentRssi(Vendor.GAIA, 0x0301),
    GetCurrentBatteryLevel(Vendor.GAIA, 0x0302),
    GetApplicationVersion(Vendor.GAIA, 0x0304),
    RegisterNotification(Vendor.GAIA, 0x4001),
    CancelNotification(Vendor.GAIA, 0x4002),
    EventNotification(Vendor.GAIA, 0x4003),
    GetNotification(Vendor.GAIA, 0x4081),
    MotpBegin(Vendor.MOTO, 0x0601),
    MotoEventNotification(Vendor.MOTO, 0x4003);

    public enum Vendor {
        GAIA(0x000A),
        MOTO(0x0D1E);

        public final int id;

        Vendor(int id) {
            this.id = id;
        }
    }

    public final Vendor vendor;
    public final int id;

    KnownCommand(Vendor vendor, int id) {
        this.vendor = vendor;
        this.id = id;
    }

    /** The command for a vendor id and command id (acknowledgement bit ignored); null if unknown. */
    public static KnownCommand find(int vendorId, int commandId) {
        int id = commandId & 0x7FFF;
        for (KnownCommand c : values()) {
            if (c.vendor.id == vendorId && c.id == id) {
                return c;
            }
        }
        return null;
    }
}
