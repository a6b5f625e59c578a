// Stand-in for Guava's ImmutableList.of(E) (com.google.common.collect, as bundled with media3): a list of one item.
package collect;

public final class MediaItemUtils {
    private MediaItemUtils() {
    }

    public static ItemList toList(Object item) {
        return new ItemList(new Object[] {item});
    }
}
