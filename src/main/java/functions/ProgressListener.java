package functions;

import java.io.Serializable;

/** Told the total size first and the bytes downloaded so far second. */
public interface ProgressListener {
    Object invoke(Serializable total, Object downloaded);
}
