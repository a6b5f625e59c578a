package app.buffer;

import android.os.Handler;

import D.f_2;

/**
 * Holds a handler and session together; released starts false.
 */
public final class Dispatcher {
    public final Handler handler;
    public final f_2 session;
    public boolean released;

    public Dispatcher(Handler handler, f_2 session) {
        this.handler = handler;
        this.session = session;
    }
}
