// Stand-in for media3's DefaultDataSourceFactory and the data source it makes (androidx.media3.datasource): reads the start of a media URL over http(s) or file.
package upstream;

import android.net.Uri;

import common.PlaybackException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Unlike media3's factory, which makes streaming data sources, this stub reads one URI straight
 * into a string.
 */
public final class DefaultDataSourceFactory {
    static final int TIMEOUT_MS = 8000;
    /**
     * Reads stop after 1 MiB (1 << 20 bytes), so longer media is cut off; a real data source
     * streams the whole body.
     */
    static final int MAX_BYTES = 1 << 20;
    static final int MAX_REDIRECTS = 20;

    public final SourceOptions options;

    public DefaultDataSourceFactory(SourceOptions options) {
        this.options = options;
    }

    /**
     * Opens the URI and returns at most 1 MiB of its body as UTF-8 text. Runs on the playback
     * thread. Failures carry the error codes of PlaybackException.
     */
    public String open(Uri uri) throws PlaybackException {
        URL url;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            throw new PlaybackException("Malformed URL: " + uri, e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        String protocol = url.getProtocol();
        // Only http, https and file are accepted; media3's DefaultDataSource also opens content,
        // asset and other schemes.
        if (!"http".equals(protocol) && !"https".equals(protocol) && !"file".equals(protocol)) {
            throw new PlaybackException("Unsupported scheme: " + uri, null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        URLConnection connection = null;
        try {
            connection = connect(url);
            try (InputStream in = connection.getInputStream()) {
                // Bytes are decoded as UTF-8 text, so binary media is altered; media3 hands out
                // the raw bytes.
                return new String(readAtMost(in, MAX_BYTES), StandardCharsets.UTF_8);
            }
        } catch (FileNotFoundException e) {
            throw new PlaybackException("Not found: " + uri, e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        } catch (SocketTimeoutException e) {
            throw new PlaybackException("Timed out: " + uri, e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
        } catch (MalformedURLException e) {
            throw new PlaybackException("Malformed redirect: " + uri, e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        } catch (IOException e) {
            throw new PlaybackException("Cannot read " + uri, e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Connects, following redirects; an http(s) answer must be 2xx. */
    private URLConnection connect(URL url) throws IOException, PlaybackException {
        for (int redirects = 0; ; redirects++) {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (options.userAgent != null) {
                connection.setRequestProperty("User-Agent", options.userAgent);
            }
            if (!(connection instanceof HttpURLConnection)) {
                return connection;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setInstanceFollowRedirects(false);
            int status = http.getResponseCode();
            String location = http.getHeaderField("Location");
            if (status >= 300 && status <= 308 && status != 304 && location != null) {
                http.disconnect();
                URL next = new URL(url, location);
                if (!next.getProtocol().equals(url.getProtocol()) && !options.allowCrossProtocolRedirects) {
                    throw new PlaybackException("Cross-protocol redirect to " + next, null,
                            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
                }
                if (redirects >= MAX_REDIRECTS) {
                    throw new PlaybackException("Too many redirects", null,
                            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
                }
                url = next;
                continue;
            }
            if (status < 200 || status > 299) {
                http.disconnect();
                throw new PlaybackException("Response code: " + status, null,
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            }
            return http;
        }
    }

    private static byte[] readAtMost(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (out.size() < limit) {
            int read = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
