/*
 * Runnable that carries an index and a start and end offset, and when run passes them with event
 * code 1006 to the session of its Dispatcher.
 */
package app.buffer;

import M.C_2;

import T0.G_2;
import T0.q_2;

import D.a_2;
import D.d_2;
import D.e_2;
import D.f_2;

public final class FailTask implements Runnable {
    public final Dispatcher source;
    public final int index;
    public final long startOffset;
    public final long endOffset;

    public FailTask(Dispatcher source, int sourceIndex, long startOffset, long endOffset) {
        this.source = source;
        this.index = sourceIndex;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    @Override
    public final void run() {
        f_2 session = this.source.session;
        e_2 loadState = session.d;
        // Passes null when the collection read from loadState.b is empty, and otherwise passes the
        // element that q_2.g returns for it.
        a_2 loadChunk = session.I(((G_2) loadState.b).isEmpty() ? null : (C_2) q_2.g((G_2) loadState.b));
        // The same chunk value is handed to session.M and to the d_2 record, along with the index
        // and offsets stored at construction.
        session.M(loadChunk, 1006, new d_2(loadChunk, this.index, this.startOffset, this.endOffset));
    }
}
