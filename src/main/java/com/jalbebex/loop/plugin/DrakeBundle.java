/*
 * Holds the per-device state a plugin keeps for one paired accessory: firmware-update progress,
 * language-pack data, peer pairing details, named settings and which side of a left/right pair it
 * is. Five nested enums each map a state to an int code, and each fromValue turns a code back into
 * a constant by linear search, returning null for an unknown code. The reset, progress and version
 * methods all read or change one shared map of pending transfers in place. Named settings sit in
 * two maps that answer fixed defaults for names never set.
 */
package com.jalbebex.loop.plugin;

import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.device.EnableState;
import com.jalbebex.loop.plugin.enablers.OtaEnabled;
import com.jalbebex.loop.util.VersionUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DrakeBundle extends BleProductBundle implements LeftRightPair.Sidedness, OtaBundle, SettingBundle, Serializable{
    /**
     * Codes are not a gap-free sequence: 4 is unused, and both Ready and FailedToStart carry 5.
     */
    public enum UpdateState {
        UpdateFailed(0),
        NotReady(1),
        PeerNotReady(2),
        ReadyLowBattery(3),
        Ready(5),
        FailedToStart(5),
        UpdateInProgress(6),
        SpecialUpdateInProgress(7),
        UpdateDone(8),
        UpdateParticalDone(9),
        ;

        private final int mValue;

        private UpdateState(int value) {
            this.mValue = value;
        }

        /**
         * Scans constants in declaration order and returns the first match, so fromValue(5) yields
         * Ready and never FailedToStart; codes such as 4 or -1 yield null, which callers must
         * handle.
         */
        public static UpdateState fromValue(int state) {
            for (UpdateState us : UpdateState.values()) {
                if (us.getValue() == state) {
                    return us;
                }
            }
            return null;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Codes run 0 through 5 with no gaps or repeats, so each code in that range maps back to
     * exactly one constant.
     */
    public enum TransferState {
        Failed(0),
        NotReady(1),
        Ready(2),
        ReadyLowBattery(3),
        TransferInProgress(4),
        TransferDone(5),
        ;

        private final int mValue;

        private TransferState(int value) {
            this.mValue = value;
        }

        /**
         * Any code outside 0..5 returns null rather than throwing.
         */
        public static TransferState fromValue(int state) {
            for (TransferState us : TransferState.values()) {
                if (us.getValue() == state) {
                    return us;
                }
            }
            return null;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * DownloadStatus and ValidationState use the same codes 0 to 3 but are separate types, so a
     * code must be decoded with the enum it came from.
     */
    public enum DownloadStatus {
        Unknown(0),
        failed(1),
        InProgress(2),
        Completed(3),
        ;

        private final int mValue;

        private DownloadStatus(int value) {
            this.mValue = value;
        }

        public static DownloadStatus fromValue(int ds) {
            for (DownloadStatus status : DownloadStatus.values()) {
                if (status.getValue() == ds) {
                    return status;
                }
            }
            return null;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum ValidationState {
        Unknown(0),
        failed(1),
        InProgress(2),
        Completed(3),
        ;

        private final int mValue;

        private ValidationState(int value) {
            this.mValue = value;
        }

        public static ValidationState fromValue(int ds) {
            for (ValidationState status : ValidationState.values()) {
                if (status.getValue() == ds) {
                    return status;
                }
            }
            return null;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Invalid is a real constant with code 3, distinct from the null that fromValue returns for
     * codes outside 0..3.
     */
    public enum Role {
        NoPeer(0),
        Primary(1),
        Secondary(2),
        Invalid(3),
        ;

        private final int mValue;

        private Role(int value) {
            this.mValue = value;
        }

        public static Role fromValue(int ds) {
            for (Role status : Role.values()) {
                if (status.getValue() == ds) {
                    return status;
                }
            }
            return null;
        }

        public int getValue() {
            return mValue;
        }
    }
    // OTA related.
    public String model;
    /**
     * Starts at NotReady rather than null, so readers see a defined state before any update state
     * is stored.
     */
    public UpdateState updateState = UpdateState.NotReady;
    public TransferState transferState = TransferState.NotReady;
    public ValidationState validationState = ValidationState.Unknown;
    public String availableDownloadVersion;
    /**
     * No initializer, so this stays null until set; null is not the same as
     * DownloadStatus.Unknown.
     */
    public DownloadStatus downloadInProgress;
    public int downloadProgress = 0;
    public String currentDownloadVersion;
    /**
     * Stays 0 until setLastUpdateCheckTime is called.
     */
    public long lastUpdateCheckTime;
    public String language;
    public String languageMd5;
    public String dfuFileURL;
    public String languagePackFileURL;
    public String currentActiveLanversion;
    public String[] supportedLanCode;
    public String activeLanCode;
    public String buildType;
    public String dfuMD5;
    public String[] currentObjectVersions;
    public boolean isVerificationFailed;
    /**
     * Null until assigned; only fromValue or direct assignment sets it.
     */
    public Role role;
    /**
     * Null until setPendingTransfers is called; the reset, progress and version methods treat null
     * and empty alike.
     */
    public HashMap<Integer, OtaEnabled.TransferInfo> pendingTransfers;
    public ConnectionState peerConnectionState;
    public String peerAddress;
    /**
     * Both settings maps are created here, so the get and set methods never meet a null map.
     */
    public HashMap<String, EnableState> booleanSettings = new HashMap<>();
    public HashMap<String, Integer> intSettings = new HashMap<>();

    @Override
    public HashMap<Integer, OtaEnabled.TransferInfo> getPendingTransfers() {
        return pendingTransfers;
    }

    public void setPendingTransfers(HashMap<Integer, OtaEnabled.TransferInfo> pendingTransfers) {
        this.pendingTransfers = pendingTransfers;
    }

    /**
     * Zeroes each entry's currentProgress but keeps every entry, so the same transfers are counted
     * again from 0; does nothing on a null or empty map.
     */
    public void resetPendingTransfer() {
        if (pendingTransfers != null && !pendingTransfers.isEmpty()) {
            Collection<OtaEnabled.TransferInfo> values = pendingTransfers.values();
            Iterator<OtaEnabled.TransferInfo> iterator = values.iterator();
            while (iterator.hasNext()) {
                OtaEnabled.TransferInfo t = iterator.next();
                t.currentProgress = 0;
            }
        }
    }

    /**
     * Averages currentProgress over all entries with integer division: entries at 50 and 75 give
     * 125 / 2 = 62. The emptiness check keeps the division away from zero, and that case returns
     * 0.
     */
    public int getOverallTransferProgress() {
        int totalProgress = 0;
        if (pendingTransfers != null && !pendingTransfers.isEmpty()) {
            Collection<OtaEnabled.TransferInfo> values = pendingTransfers.values();
            for (Iterator<OtaEnabled.TransferInfo> iterator = values.iterator(); iterator.hasNext(); ) {
                OtaEnabled.TransferInfo t = iterator.next();
                totalProgress += t.currentProgress;
            }
            return totalProgress / pendingTransfers.size();
        } else {
            return totalProgress;
        }
    }

    /**
     * Returns null when there are no pending transfers, and "00.00" when entries exist but none
     * passes the versionIsNewer test.
     */
    public String getOverallTransferVersion() {
        String highestVersion = "00.00";
        if (pendingTransfers != null && !pendingTransfers.isEmpty()) {
            Collection<OtaEnabled.TransferInfo> values = pendingTransfers.values();
            for (Iterator<OtaEnabled.TransferInfo> iterator = values.iterator(); iterator.hasNext(); ) {
                OtaEnabled.TransferInfo t = iterator.next();
                // The running highest is replaced whenever VersionUtil.versionIsNewer(current,
                // candidate) is true; HashMap gives no fixed iteration order.
                if (VersionUtil.versionIsNewer(highestVersion, t.version)) {
                    highestVersion = t.version;
                }
            }
            return highestVersion;
        } else {
            return null;
        }
    }

    public long getLastUpdateCheckTime() {
        return lastUpdateCheckTime;
    }

    public void setLastUpdateCheckTime(long lastUpdateCheckTime) {
        this.lastUpdateCheckTime = lastUpdateCheckTime;
    }

    public String getAvailableDownloadVersion() {
        return availableDownloadVersion;
    }

    /**
     * The parameter name differs from the field, but the value is stored as the available download
     * version.
     */
    public void setAvailableDownloadVersion(String currentUpdateVersion) {
        this.availableDownloadVersion = currentUpdateVersion;
    }

    public String getCurrentDownloadVersion() {
        return currentDownloadVersion;
    }

    public void setCurrentDownloadVersion(String currentDownloadVersion) {
        this.currentDownloadVersion = currentDownloadVersion;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    @Override
    public EnableState getEnableSetting(String name) {
        if (booleanSettings.containsKey(name)) {
            return booleanSettings.get(name);
        }
        return EnableState.DISABLED;
    }

    @Override
    public void setEnableSetting(String name, EnableState value) {
        // Overwrites any earlier value stored under the same name.
        booleanSettings.put(name, value);
    }

    @Override
    public int getIntSetting(String name) {
        if (intSettings.containsKey(name)) {
            return intSettings.get(name);
        }
        return 0;
    }

    @Override
    public void setIntSetting(String name, int value) {
        intSettings.put(name, value);
    }

    /**
     * Private and starting at Unknown, unlike the public fields above; it changes only through
     * setSide.
     */
    private LeftRightPair.Side mSide = LeftRightPair.Side.Unknown;

    @Override
    public LeftRightPair.Side getSide() {
        return mSide;
    }

    /**
     * No check is made, so null is stored and later returned by getSide.
     */
    public void setSide(LeftRightPair.Side side) {
        mSide = side;
    }
}
