package playback;

/** A subtitle of the payload; isDefault turns it on. */
public final class SubtitleTrack {
    public final String url;
    public final String language;
    public final String label;
    public boolean isDefault;

    public SubtitleTrack(String url, String language, String label, boolean isDefault) {
        this.url = url;
        this.language = language;
        this.label = label;
        this.isDefault = isDefault;
    }
}
