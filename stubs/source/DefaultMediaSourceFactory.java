// Stand-in for media3's DefaultMediaSourceFactory (androidx.media3.exoplayer.source): makes a MediaSource for a MediaItem.
package source;

import common.MediaItem;

import extractor.DefaultExtractorsFactory;

import upstream.DefaultDataSourceFactory;

public final class DefaultMediaSourceFactory {
    public final DefaultDataSourceFactory dataSourceFactory;

    public DefaultMediaSourceFactory(DefaultDataSourceFactory dataSourceFactory, DefaultExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Throws NullPointerException for an item without a local configuration. */
    public MediaSource create(MediaItem mediaItem) {
        if (mediaItem.localConfiguration == null) {
            throw new NullPointerException("mediaItem.localConfiguration");
        }
        return new MediaSource(mediaItem, dataSourceFactory);
    }
}
