/*
 * Adds OTA update support on top of GaiaEnabled and GattEnabled: an implementer supplies the
 * update manifest URL, and the nested types describe update progress and the manifest's contents.
 * OtaState lists the update stages, each with a fixed numeric code. TransferInfo tracks one object
 * being transferred. The manifest classes form a tree whose fields Gson maps from JSON keys
 * through SerializedName: OtaManifest holds one OtaProduct, which holds OtaPackage entries, each
 * of which holds OtaObject entries. The getters return the parsed fields as they are, including
 * the arrays themselves.
 */
package com.jalbebex.loop.plugin.enablers;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.loop.plugin.Device;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;

public interface OtaEnabled extends GaiaEnabled, GattEnabled {


    /**
     * getValue returns the code, not the ordinal, and the codes skip 12: TransferDone has ordinal
     * 12 but value 13, and Idle has ordinal 24 but value 25.
     */
    public enum OtaState {
        Unknown(0),
        DownloadCheckInProgress(1),
        DownloadCheckFailed(2),
        DownloadAvailable(3),
        DownloadInProgress(4),
        DownloadFailed(5),
        TransferDisconnected(6),
        TransferNotReady(7),
        TransferLowBattery(8),
        TransferReady(9),
        TransferInProgress(10),
        TransferFailed(11),
        TransferDone(13),
        ValidationFailed(14),
        ValidationInProgress(15),
        ValidationDone(16),
        UpdateDisconnected(17),
        UpdateNotReady(18),
        UpdateLowBattery(19),
        UpdateReady(20),
        UpdateInProgress(21),
        UpdateFailed(22),
        UpdateDone(23),
        UpdatePartialDone(24),
        Idle(25);
        private int mValue;
        private OtaState(int value) {
            mValue = value;
        }
        public int getValue() {
            return mValue;
        }
    };

    /**
     * version and objectPath are fixed at construction; currentProgress starts at 0 and is the
     * only field that can change.
     */
    class TransferInfo implements Serializable {
        public final URI objectPath;
        public final String version;
        public int currentProgress;

        public TransferInfo(String version, URI objectPath) {
            this.version = version;
            this.objectPath = objectPath;
        }
    }

    /**
     * Gets the update manifest URL.
     * @param context the Android Context
     * @param device
     * @return The manifest URL
     */
    public String getManifestURL(Context context, Device<?> device);

    class OtaObject implements Serializable {

        /**
         * Gson fills these private fields from the keys "file", "url", "md5", "type" and
         * "version"; a key absent from the JSON leaves its field null, or 0 for the int.
         */
        @SerializedName("file") private String mFileName;
        @SerializedName("url") private String mURL;
        @SerializedName("md5") private String mCheckSum;
        @SerializedName("type") private int mFileType;
        @SerializedName("version") private String mVersion;

        /**
         * Leaves out the checksum and the version.
         */
        public String toString() {
            return "{ 'filename' : "+ mFileName +
                    ", 'url' : "+ mURL +
                    ", 'type' : "+ mFileType +
                    " }";
        }


        public String getFileName() {
            return mFileName;
        }

        public String getFileURL() {
            return mURL;
        }

        public int getFileType() {
            return mFileType;
        }

        public String getCheckSum() {
            return mCheckSum;
        }

        public String getVersion() {
            return mVersion;
        }
    }

    class OtaPackage implements Serializable {

        /**
         * "supported_languages" and "objects" are JSON arrays; the getters below return these
         * arrays, not copies.
         */
        @SerializedName("name") private String mPackageName;
        @SerializedName("supported_languages") private String[] mSupportedLanguage;
        @SerializedName("objects") private OtaObject[] mFwObject;

        public String toString() {
            return "{ 'package' : "+ mPackageName +
                    ", 'language' : "+ Arrays.toString(mSupportedLanguage) +
                    " }";
        }

        public String getPackageName() {
            return mPackageName;
        }

        public String [] getSupportedLanguage() {
            return mSupportedLanguage;
        }

        public OtaObject[] getOtaObject() {
            return mFwObject;
        }
    }

    class OtaProduct implements Serializable {

        public String toString() {
            return "{ 'name' : "+ mName +
                    " }";
        }

        /**
         * The "package" key holds an array of packages, although the key is singular.
         */
        @SerializedName("name") private String mName;
        @SerializedName("package") private OtaPackage[] mOtaPackage;

        public String getProductName() {
            return mName;
        }

        public OtaPackage[] getPackages() {
            return mOtaPackage;
        }

    }

    class OtaManifest implements Serializable {
        @SerializedName("product") private OtaProduct mOtaProduct;

        public OtaProduct getOtaProduct() {
            return mOtaProduct;
        }

        @Override
        public String toString() {
            // Delegates to the product, so a manifest parsed without a "product" key throws
            // NullPointerException here.
            return mOtaProduct.toString();
        }
    }
}
