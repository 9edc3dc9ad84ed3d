/*
 * Empty package-private final class with no members or behavior.
 */
package app.data.store.db.cache.page;

final class PageHelper {}
