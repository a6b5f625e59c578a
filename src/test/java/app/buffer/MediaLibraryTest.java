package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import task.TaskHandler;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /** The weighted median, the empty window, the trim past weight 2000 and sample reuse. */
    @Test
    public void slidingPercentileGivesWeightedMedian() {
        SlidingPercentile window = new SlidingPercentile();
        assertTrue(Float.isNaN(window.getPercentile()));
        window.addSample(9, 1);
        window.addSample(2, 1);
        window.addSample(5, 1);
        assertEquals(5f, window.getPercentile(), 0f);

        // total 2002: the two oldest samples go whole and are kept for reuse
        window.addSample(100, 1999);
        assertEquals(2000, window.totalWeight);
        assertEquals(2, window.samples.size());
        assertEquals(2, window.poolSize);
        assertEquals(100f, window.getPercentile(), 0f);
        // total 2002 again: the oldest goes whole, the next only shrinks; the new sample is a reused one
        Sample reused = window.pool[1];
        window.addSample(1, 2);
        assertEquals(2000, window.totalWeight);
        assertSame(reused, window.samples.get(1));
        assertEquals(1998, ((Sample) window.samples.get(0)).weight);
    }

    /** Only a smaller target trims the allocated slots. */
    @Test
    public void chunkPoolTrimsOnSmallerTarget() {
        ChunkPool pool = new ChunkPool();
        for (int i = 0; i < 5; i++) pool.pool[i] = new DataChunk(new byte[1], 0);
        pool.allocatedCount = 5;
        pool.availableCount = 7;
        pool.setTargetSize(10 * 65536);
        assertEquals(5, pool.allocatedCount);
        pool.setTargetSize(8 * 65536);
        assertEquals(1, pool.allocatedCount);
        assertNotNull(pool.pool[0]);
        for (int i = 1; i < 5; i++) assertNull(pool.pool[i]);
    }

    /** A task runs on the wrapped service. */
    @Test
    public void serviceExecutorRunsOnItsService() throws Exception {
        ExecutorService service = Executors.newSingleThreadExecutor(r -> new Thread(r, "wrapped"));
        try {
            Future<String> thread = service.submit(() -> Thread.currentThread().getName());
            String[] ranOn = new String[1];
            new ServiceExecutor(service, new TaskHandler(0)).execute(() -> ranOn[0] = Thread.currentThread().getName());
            service.shutdown();
            assertTrue(service.awaitTermination(5, TimeUnit.SECONDS));
            assertEquals(thread.get(), ranOn[0]);
        } finally {
            service.shutdownNow();
        }
    }
}
