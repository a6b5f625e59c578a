// Stand-in for media3's TrackSelectionParameters (androidx.media3.common): the track types turned off.
package trackselection;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new TrackSelectionParameters(new Builder(null));

    /** Track types (3 = text) that are not played. */
    public final Set<Integer> disabledTrackTypes;

    public TrackSelectionParameters(Builder builder) {
        this.disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
    }

    public static final class Builder {
        private final Set<Integer> disabledTrackTypes = new HashSet<>();

        /** Starts from the given parameters; null starts from none disabled. */
        public Builder(TrackSelectionParameters parameters) {
            if (parameters != null) {
                disabledTrackTypes.addAll(parameters.disabledTrackTypes);
            }
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) {
                disabledTrackTypes.add(trackType);
            } else {
                disabledTrackTypes.remove(trackType);
            }
            return this;
        }
    }
}
