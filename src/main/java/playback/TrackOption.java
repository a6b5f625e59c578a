package playback;

/** An entry of the track dialog. */
public final class TrackOption {
    public final String label;
    public boolean selected;

    public TrackOption(String label, boolean selected) {
        this.label = label;
        this.selected = selected;
    }
}
