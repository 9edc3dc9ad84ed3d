package app.data.store.db.cache.page;

/** A source of a {@link ConfigRequest}. */
public final class ConfigSource {
}
