/*
 * Wraps a list iterator over a ReadOnlyStringList's delegate, passes navigation calls straight
 * through, and rejects every mutation with UnsupportedOperationException.
 */
package app.data.store.db.cache.page;

import java.util.ListIterator;

/**
 * Read-only iterator over the strings of a {@link ReadOnlyStringList}.
 */
final class StringListIterator implements ListIterator<String> {

    final ReadOnlyStringList list;
    final ListIterator<String> iterator;
    /**
     * Start position given at construction; it does not move with the iterator, so nextIndex()
     * gives the current position instead.
     */
    final int index;

    StringListIterator(
            ReadOnlyStringList items,
            int index
    ) {
        this.list = items;
        this.index = index;
        // The first next() returns the element at index; by the List contract an index outside 0
        // to size throws IndexOutOfBoundsException here.
        this.iterator = items.delegate.listIterator(index);
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final String next() {
        return this.iterator.next();
    }

    @Override
    public final boolean hasPrevious() {
        return this.iterator.hasPrevious();
    }

    @Override
    public final String previous() {
        return this.iterator.previous();
    }

    @Override
    public final int nextIndex() {
        return this.iterator.nextIndex();
    }

    @Override
    public final int previousIndex() {
        return this.iterator.previousIndex();
    }

    /**
     * remove, set and add all throw, so the list cannot change through this iterator.
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(String s) {
        throw new UnsupportedOperationException();
    }


    @Override
    public final void add(String s) {
        throw new UnsupportedOperationException();
    }
}
