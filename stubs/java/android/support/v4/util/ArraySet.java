package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Stand-in for the Android support library's ArraySet, which is not served here. The
 * framework's android.util.ArraySet is final, so this set wraps one and hands every call on to
 * it; the rest of the Set interface comes from AbstractSet.
 */
public final class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    public ArraySet() {
    }

    @Override
    public boolean add(E element) {
        return set.add(element);
    }

    @Override
    public boolean contains(Object element) {
        return set.contains(element);
    }

    @Override
    public boolean remove(Object element) {
        return set.remove(element);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
