// Stand-in for media3's CueGroup (androidx.media3.common.text): the stand-in renders no cues, so only the empty group exists.
package text;

public final class CueGroup {
    /** The group with no cues at presentation time 0. */
    public static final CueGroup EMPTY_TIME_ZERO = new CueGroup();

    private CueGroup() {
    }
}
