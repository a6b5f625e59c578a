// Stand-in for a media3 MediaItem part (androidx.media3.common): an empty holder.
package common;

import extractor.DataSourceFactoryBuilder;

public final class DataSourceFactoryHolder {
    public DataSourceFactoryHolder(DataSourceFactoryBuilder builder) {
    }
}
