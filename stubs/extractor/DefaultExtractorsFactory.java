// Stand-in for media3's DefaultExtractorsFactory (androidx.media3.extractor): an empty holder, the stand-in extracts nothing.
package extractor;

public final class DefaultExtractorsFactory {
    public DefaultExtractorsFactory() {
    }
}
