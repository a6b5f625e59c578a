package versions;

import android.content.pm.PackageInfo;

/** The long version code, API 28 and later. */
public final class VersionCompat {
    public static long longVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
