// Stand-in for Guava's ImmutableList (com.google.common.collect, as bundled with media3): an immutable list.
package collect;

import java.util.AbstractList;
import java.util.Collection;

public final class ItemList extends AbstractList<Object> {
    public static final ItemList EMPTY = new ItemList(new Object[0]);

    private final Object[] items;
    /** The number of items, as size(). */
    public final int count;

    ItemList(Object[] items) {
        this.items = items;
        this.count = items.length;
    }

    public static ItemList copyOf(Collection<?> items) {
        return items.isEmpty() ? EMPTY : new ItemList(items.toArray());
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + count);
        }
        return items[index];
    }

    @Override
    public int size() {
        return count;
    }
}
