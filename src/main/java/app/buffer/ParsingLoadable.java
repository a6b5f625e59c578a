/*
 * Loads a resource described by a DataSpec through a byte-counting data source, hands the stream
 * to a Parser and keeps the parsed result.
 */
package app.buffer;

import datasource.DataSource;
import datasource.DataSourceInputStream;
import datasource.DataSpec;
import datasource.StatsDataSource;

import support.IdGenerator;

import android.net.Uri;

import java.io.IOException;

import common.Util;

public final class ParsingLoadable implements Loadable {
    public final int dataType;
    public final StatsDataSource dataSource;
    public final DataSpec dataSpec;
    public final Parser parser;
    public final long loadTaskId;
    public volatile Object result;

    @Override
    public final void cancel() {}

    @Override
    public final void load() throws IOException {
        // Resets the byte count so it covers only this load.
        this.dataSource.bytesRead = 0L;
        DataSourceInputStream inputStream = new DataSourceInputStream(this.dataSource, this.dataSpec);
        try {
            inputStream.open();
            Uri uri = this.dataSource.source.getUri();
            // Throws NullPointerException if the source reports no Uri.
            uri.getClass();
            this.result = this.parser.parse(uri, inputStream);
        } finally {
            // Runs even when open or parse throws, so the stream is closed on every path.
            Util.closeQuietly(inputStream);
        }
    }

    public ParsingLoadable(DataSource dataSource, DataSpec dataSpec, Parser parser) {
        this.dataSource = new StatsDataSource(dataSource);
        this.dataSpec = dataSpec;
        this.dataType = 4;
        this.parser = parser;
        // Each instance takes the next value of a shared counter.
        this.loadTaskId = IdGenerator.counter.getAndIncrement();
    }
}
