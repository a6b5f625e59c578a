// Stand-in for media3's MimeTypes (androidx.media3.common): MIME type normalisation.
package common;

import java.util.Locale;

public final class MimeTypes {
    private MimeTypes() {
    }

    /** Lower-cases a MIME type; null stays null. */
    public static String normalizeMimeType(String mimeType) {
        return mimeType == null ? null : mimeType.toLowerCase(Locale.ROOT);
    }
}
