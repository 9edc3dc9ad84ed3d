package app.data.store.db.cache.page;

/** A entry of a {@link ConfigRequest}. */
public final class ConfigEntry {
}
