// Stand-in for media3's DefaultHttpDataSource.Factory (androidx.media3.datasource): the options for opening media URLs.
package upstream;

public final class SourceOptions {
    /** Sent as User-Agent; null sends the platform default. */
    public String userAgent;
    /** Whether redirects may switch between http and https. */
    public boolean allowCrossProtocolRedirects;

    /** The argument is ignored. */
    public SourceOptions(int unused) {
    }
}
