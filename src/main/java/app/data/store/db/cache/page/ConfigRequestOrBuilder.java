package app.data.store.db.cache.page;

/** What a {@link ConfigRequest} and its {@link ConfigBuilder} both offer. */
public interface ConfigRequestOrBuilder {
}
