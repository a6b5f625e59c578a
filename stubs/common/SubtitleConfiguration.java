// Stand-in for media3's MediaItem.SubtitleConfiguration (androidx.media3.common): a side-loaded subtitle file.
package common;

import android.net.Uri;

public final class SubtitleConfiguration {
    public final Uri uri;
    public final String mimeType;
    public final String language;
    public final String label;
    /** 1 marks the default track. */
    public final int selectionFlags;

    public SubtitleConfiguration(Builder builder) {
        this.uri = builder.uri;
        this.mimeType = builder.mimeType;
        this.language = builder.language;
        this.label = builder.label;
        this.selectionFlags = builder.selectionFlags;
    }

    /** Its setters are inlined by the callers, which write the fields. */
    public static class Builder {
        public Uri uri;
        public String mimeType;
        public String language;
        public String label;
        public int selectionFlags;

        public Builder() {
        }
    }
}
