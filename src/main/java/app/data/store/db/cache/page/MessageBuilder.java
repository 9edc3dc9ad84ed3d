package app.data.store.db.cache.page;

/**
 * Base of the message builders: holds the message being built, a copy of the default instance,
 * and copies it again before a change that follows a build.
 */
public abstract class MessageBuilder<M extends MessageBuilder.Message<M>, B extends MessageBuilder<M, B>> {

    /** A message that can copy itself. */
    public interface Message<M> {
        M copy();
    }

    protected M instance;
    protected boolean isBuilt;

    protected MessageBuilder(M defaultInstance) {
        // The builder works on a copy, so its changes never reach defaultInstance itself.
        this.instance = defaultInstance.copy();
    }

    protected void copyOnWrite() {
        // Swaps in a fresh copy, so a message taken from instance earlier keeps its content when
        // later changes are made.
        this.instance = this.instance.copy();
    }
}
