// Stand-in for media3's ExoPlayer.Builder (androidx.media3.exoplayer): its setters are inlined by the callers, which write these fields.
package playback;

import android.content.Context;

import common.LoadControlConfig;

import exoplayer.FactorySupplier;

public final class PlayerBuilder {
    public final Context context;
    /** Set just before the player is built; no field may change after that. */
    public boolean built;
    /** Supplies the source.DefaultMediaSourceFactory (FactorySupplier kind 1). */
    public FactorySupplier mediaSourceFactory;
    public LoadControlConfig loadControl;
    /** Pause at the end of each item instead of ending (the inline player). */
    public boolean pauseAtEndOfMedia;

    public PlayerBuilder(Context context) {
        this.context = context;
    }
}
