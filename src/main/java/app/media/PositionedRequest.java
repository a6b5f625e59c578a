package app.media;

import upstream.DataSource;
import upstream.MediaLoader;

import common.MediaSink;

public abstract class PositionedRequest extends MediaRequest {
   public final long timeUs;

   public PositionedRequest(DataSource dataSource, MediaLoader mediaLoader, MediaSink mediaSink, int priorit, Object payloa, long offse, long duratio, long timeU) {
      // Priority is always 1; the priorit argument is stored as kind.
      super(dataSource, mediaLoader, 1, mediaSink, priorit, payloa, offse, duratio);
      // Throws at construction when mediaSink is null.
      mediaSink.getClass();
      this.timeUs = timeU;
   }
}
