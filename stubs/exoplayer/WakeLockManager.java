// Stand-in for media3's WakeLockManager and WifiLockManager (androidx.media3.exoplayer): keeps whether the lock is wanted; it takes none.
package exoplayer;

public final class WakeLockManager {
    public boolean stayAwake;

    public void setStayAwake(boolean stayAwake) {
        this.stayAwake = stayAwake;
    }
}
