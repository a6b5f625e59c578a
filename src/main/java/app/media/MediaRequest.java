/*
 * Base for loadable media requests. It holds the loader, the sink, a priority, a kind tag with its
 * payload, and an offset and duration, and it wraps the data source in a CountingSource.
 */
package app.media;

import upstream.CountingSource;
import upstream.DataSource;
import upstream.MediaLoader;

import source.RequestIds;

import app.buffer.Loadable;

import common.MediaSink;

public abstract class MediaRequest implements Loadable {
   public final int kind;
   public final Object payload;
   public final int priority;
   public final MediaSink sink;
   public final CountingSource source;
   public final long offset;
   public final long duration;
   public final MediaLoader loader;
   public final long serial;

   public MediaRequest(DataSource dataSource, MediaLoader mediaLoader, int priority, MediaSink mediaSink, int kind, Object payload, long offset, long duration) {
      this.source = new CountingSource(dataSource);
      this.loader = mediaLoader;
      this.priority = priority;
      this.sink = mediaSink;
      this.kind = kind;
      this.payload = payload;
      this.offset = offset;
      this.duration = duration;
      // Each construction takes the next value of one shared atomic counter. Serials are therefore
      // distinct and increase in creation order, even across threads.
      this.serial = RequestIds.nextSerial.getAndIncrement();
   }
}
