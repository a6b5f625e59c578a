/*
 * Adds a timeUs value to a media request. The constructor takes its arguments in a different order
 * from MediaRequest's.
 */
package app.media;

import upstream.DataSource;
import upstream.MediaLoader;

import common.MediaSink;

public abstract class PositionedRequest extends MediaRequest {
   public final long timeUs;

   public PositionedRequest(DataSource dataSource, MediaLoader mediaLoader, MediaSink mediaSink, int priority, Object payload, long offset, long duration, long timeUs) {
      // Priority is always 1; the priority argument is stored as kind.
      super(dataSource, mediaLoader, 1, mediaSink, priority, payload, offset, duration);
      // Calling getClass on a null sink throws NullPointerException, so construction fails at
      // once.
      mediaSink.getClass();
      this.timeUs = timeUs;
   }
}
