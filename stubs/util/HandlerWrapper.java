// Stand-in for media3's SystemHandlerWrapper (androidx.media3.common.util): a thin wrapper of an android.os.Handler.
package util;

import android.os.Handler;
import android.os.Message;

public final class HandlerWrapper {
    public final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    /** A message for this handler; the caller sends it with sendToTarget(). */
    public Message obtain(int what, Object obj) {
        return handler.obtainMessage(what, obj);
    }

    public boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
