// Stand-in for media3's MediaItem.LocalConfiguration (androidx.media3.common): the media URI, its type and side-loaded subtitles.
package common;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class MediaSpec {
    public final Uri uri;
    public final String mimeType;
    /** SubtitleConfiguration entries. */
    public final ImmutableList subtitleConfigurations;

    public MediaSpec(Uri uri, String mimeType, Object drm, List streamKeys, ImmutableList subtitleConfigurations,
            long imageDurationMs) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.subtitleConfigurations = subtitleConfigurations;
    }
}
