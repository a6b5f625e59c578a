// Stand-in for media3's Supplier lambdas in ExoPlayer.Builder and ExoPlayerImpl (androidx.media3.exoplayer), chosen by kind.
package exoplayer;

import java.util.function.Supplier;

public final class FactorySupplier implements Supplier<Object> {
    public final int kind;
    public final Object target;

    public FactorySupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 2: whether the ExoPlayerImplInternal target has released (the release wait
     * condition). Kind 1 and any other kind: the captured target, e.g. the media source factory.
     */
    @Override
    public Object get() {
        switch (kind) {
            case 2:
                return ((ExoPlayerImplInternal) target).released;
            case 1:
            default:
                return target;
        }
    }
}
