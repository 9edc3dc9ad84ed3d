package app.data.store.db.cache.page;

import java.util.List;

/**
 * A list of strings that is read through {@link StringListIterator} and never changed.
 */
final class ReadOnlyStringList {

    final List<String> delegate;

    ReadOnlyStringList(List<String> delegate) {
        // Stores the given list itself, so a change made through another reference to it shows
        // here.
        this.delegate = delegate;
    }
}
