// Stand-in for a media3 media-item builder (androidx.media3.common): an empty holder; the stand-in reads media through upstream.MatcherHolder.
package extractor;

public final class DataSourceFactoryBuilder {
    public DataSourceFactoryBuilder() {
    }
}
