package app.data.store.db.cache.page;

/** Marks the package-private constructors that other classes of this package call. */
public final class AccessMarker {
}
