/*
 * Defines a unit of work that can be run blocking and can be cancelled.
 */
package app.buffer;

import java.io.IOException;

public interface Loadable {
    void cancel();

    void load() throws IOException;
}
