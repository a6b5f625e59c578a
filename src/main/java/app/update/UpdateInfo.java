/*
 * Holds the details of one available update: version code and name, APK location, expected
 * SHA-256, notes and minimum SDK. It is a value type whose equality, hash and string form cover
 * all six fields.
 */
package app.update;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

import model.Companion;

public final class UpdateInfo {
    public static final Companion companion = new Companion();
    /**
     * Describes 64 hexadecimal characters of either case, the length of a SHA-256 digest written
     * in hex.
     */
    public static final kotlin.text.Regex sha256Pattern = new kotlin.text.Regex("[0-9a-fA-F]{64}");
    public final long versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String sha256;
    public final String notes;
    public final int minSdk;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo other = (UpdateInfo) obj;
        if (this.versionCode != other.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, other.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apkUrl, other.apkUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha256, other.sha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.notes, other.notes)) {
            return false;
        }
        return this.minSdk == other.minSdk;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with a multiplier of 31. sha256 is hashed
        // directly because the constructor rejects null. The other strings go through
        // Objects.hashCode, which gives 0 for null.
        return Integer.hashCode(this.minSdk) + ((Objects.hashCode(this.notes) + ((this.sha256.hashCode() + ((Objects.hashCode(this.apkUrl) + ((Objects.hashCode(this.versionName) + (Long.hashCode(this.versionCode) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "UpdateInfo(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", apkUrl=" + this.apkUrl + ", sha256=" + this.sha256 + ", notes=" + this.notes + ", minSdk=" + this.minSdk + ')';
    }

    public UpdateInfo(long versionCode, String versionName, String apkUrl, String sha256, String notes, int minSdk) {
        // Only sha256 is checked here. The other strings may be null, and equals and hashCode
        // handle that.
        Intrinsics.checkNotNullParameter(sha256, "sha256");
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.notes = notes;
        this.minSdk = minSdk;
    }
}
