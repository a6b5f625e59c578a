/*
 * A cursor over media that reports its length and position and can advance, with a shared default
 * ObjectPool.
 */
package app.media;

import playback.ObjectPool;

public interface MediaCursor {
   ObjectPool DEFAULT = new ObjectPool(15);

   long getLength();

   boolean next();

   long getPosition();
}
