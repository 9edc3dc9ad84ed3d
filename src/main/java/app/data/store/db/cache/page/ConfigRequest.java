/*
 * A message with a source, a list of entries and int flags, which copy() duplicates and the
 * package's static helpers change in place.
 */
package app.data.store.db.cache.page;

import java.util.ArrayList;
import java.util.List;

/**
 * A config request: its source, its entries and its flags.
 */
public final class ConfigRequest implements ConfigRequestOrBuilder, MessageBuilder.Message<ConfigRequest> {

    static final ConfigRequest DEFAULT_INSTANCE = new ConfigRequest();

    ConfigSource source;
    final List<ConfigEntry> entries = new ArrayList<>();
    int flags;

    @Override
    public ConfigRequest copy() {
        ConfigRequest copy = new ConfigRequest();
        copy.source = source;
        // The copy gets its own list holding the same entries, so a later addEntry on one request
        // leaves the other unchanged.
        copy.entries.addAll(entries);
        copy.flags = flags;
        return copy;
    }

    static void addEntry(ConfigRequest request, ConfigEntry entry) {
        request.entries.add(entry);
    }

    static void setFlags(ConfigRequest request, int flags) {
        request.flags = flags;
    }
}
