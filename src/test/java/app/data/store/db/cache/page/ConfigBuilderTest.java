/*
 * Tests a builder that keeps its ConfigRequest in the public field instance. Each chained setter
 * returns the builder itself. Once isBuilt is set, the next change copies the request before
 * writing to it, so both the request already handed out and the shared DEFAULT_INSTANCE keep their
 * contents.
 */
package app.data.store.db.cache.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ConfigBuilderTest {

    @Test
    public void setsSourceAddsEntriesAndClearsFlags() {
        ConfigBuilder builder = new ConfigBuilder(new AccessMarker());
        ConfigSource source = new ConfigSource();
        ConfigEntry first = new ConfigEntry();
        ConfigEntry second = new ConfigEntry();
        // Flags start nonzero so the assertion after clearFlags can show that the call changed
        // them.
        builder.instance.flags = 5;

        assertSame(builder, builder.setSource(source).addEntry(first).addEntry(second).clearFlags(3));

        assertSame(source, builder.instance.source);
        assertEquals(2, builder.instance.entries.size());
        assertSame(second, builder.instance.entries.get(1));
        assertEquals(0, builder.instance.flags);
        // the shared default instance is never changed
        assertNull(ConfigRequest.DEFAULT_INSTANCE.source);
        assertEquals(0, ConfigRequest.DEFAULT_INSTANCE.entries.size());
    }

    @Test
    public void firstChangeAfterBuildCopiesTheRequest() {
        ConfigBuilder builder = new ConfigBuilder(new AccessMarker());
        builder.addEntry(new ConfigEntry());
        ConfigRequest built = builder.instance;
        // Setting isBuilt by hand stands for a finished build, so the addEntry that follows has to
        // copy the request before it writes.
        builder.isBuilt = true;

        builder.addEntry(new ConfigEntry());

        assertNotSame(built, builder.instance);
        assertEquals(1, built.entries.size());
        assertEquals(2, builder.instance.entries.size());
        assertEquals(false, builder.isBuilt);
    }
}
