/*
 * Exercises a list iterator over a read-only string list. Starting at index 1, it walks forward to
 * the end and then back past the start. Each of remove, set and add throws and leaves the backing
 * list unchanged. A start index past the end of the list is refused at construction.
 */
package app.data.store.db.cache.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StringListIteratorTest {

    @Test
    public void movesBothWaysAndRefusesEveryChange() {
        List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c"));
        // Starting at 1 puts the cursor between "a" and "b", so the first next() returns "b".
        StringListIterator it = new StringListIterator(new ReadOnlyStringList(items), 1);

        assertEquals(1, it.nextIndex());
        assertEquals("b", it.next());
        assertEquals("c", it.next());
        assertFalse(it.hasNext());
        // After two next() calls the cursor sits at 3; previous() returns "c" and moves it to 2,
        // so previousIndex() then reports 1.
        assertEquals("c", it.previous());
        assertEquals(1, it.previousIndex());
        assertEquals("b", it.previous());
        assertEquals("a", it.previous());
        assertFalse(it.hasPrevious());

        assertThrows(UnsupportedOperationException.class, it::remove);
        assertThrows(UnsupportedOperationException.class, () -> it.set("x"));
        assertThrows(UnsupportedOperationException.class, () -> it.add("x"));
        assertTrue(items.equals(Arrays.asList("a", "b", "c")));
    }

    @Test
    public void startOutsideTheListIsRejected() {
        // For a one-element list, index 2 lies past the end.
        assertThrows(IndexOutOfBoundsException.class,
                () -> new StringListIterator(new ReadOnlyStringList(Arrays.asList("a")), 2));
    }
}
