// Stand-in for media3's MediaSource (androidx.media3.exoplayer.source): opens the media URL and reads an HLS playlist's duration.
package source;

import common.MediaItem;
import common.PlaybackException;

import upstream.DefaultDataSourceFactory;

import util.Util;

public final class MediaSource {
    public final MediaItem mediaItem;
    public final DefaultDataSourceFactory dataSource;

    public MediaSource(MediaItem mediaItem, DefaultDataSourceFactory dataSource) {
        this.mediaItem = mediaItem;
        this.dataSource = dataSource;
    }

    /**
     * Opens the media on the playback thread. Returns its duration in microseconds: the sum of the
     * #EXTINF durations of an HLS playlist that has #EXT-X-ENDLIST, otherwise TIME_UNSET.
     */
    public long open() throws PlaybackException {
        String body = dataSource.open(mediaItem.localConfiguration.uri);
        return playlistDurationUs(body);
    }

    static long playlistDurationUs(String playlist) {
        double seconds = 0;
        boolean ended = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                if (comma >= 0) {
                    value = value.substring(0, comma);
                }
                try {
                    seconds += Double.parseDouble(value.trim());
                } catch (NumberFormatException e) {
                    // A malformed segment duration adds nothing.
                }
            }
        }
        return ended ? Math.round(seconds * 1_000_000) : Util.TIME_UNSET;
    }
}
