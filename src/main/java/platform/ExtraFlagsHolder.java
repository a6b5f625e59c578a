package platform;

import android.content.pm.PackageManager;

/** Package info flags, API 33 and later. */
public final class ExtraFlagsHolder {
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }
}
