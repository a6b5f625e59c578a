/*
 * Turns a stream read from a Uri into a parse result.
 */
package app.buffer;

import android.net.Uri;

import datasource.DataSourceInputStream;
import parse.ParseResult;

import java.io.IOException;

public interface Parser {
    ParseResult parse(Uri uri, DataSourceInputStream dataSourceInputStream) throws IOException;
}
