package app.data.store.db.cache.page;

/**
 * Builder for {@link ConfigRequest}s.
 */
public final class ConfigBuilder extends MessageBuilder<ConfigRequest, ConfigBuilder> implements
        ConfigRequestOrBuilder {

    private ConfigBuilder() {
        super(ConfigRequest.DEFAULT_INSTANCE);
    }

    /**
     * Sets the {@link ConfigSource}.
     *
     * @param source the source of the request
     */
    public final ConfigBuilder setSource(ConfigSource source) {
        // After a build, the first change calls copyOnWrite and clears isBuilt, so later setters
        // change the instance directly without copying again.
        if (this.isBuilt) {
            this.copyOnWrite();
            this.isBuilt = false;
        }
        ((ConfigRequest) this.instance).source = source;
        return this;
    }

    /**
     * Adds an {@link ConfigEntry entry} to the request.
     *
     * @param entry entry to add to the request
     */
    public final ConfigBuilder addEntry(ConfigEntry entry) {
        // Same rule as in setSource: copy once after a build, then clear the flag.
        if (this.isBuilt) {
            this.copyOnWrite();
            this.isBuilt = false;
        }
        ConfigRequest.addEntry((ConfigRequest) this.instance,
                entry);
        return this;
    }

    // Always resets the value to 0; the argument is not used.
    public final ConfigBuilder clearFlags(
            int flags
    ) {
        if (this.isBuilt) {
            this.copyOnWrite();
            this.isBuilt = false;
        }
        ConfigRequest.setFlags((ConfigRequest) this.instance,
                0);
        return this;
    }

    /**
     * This only forwards to the private constructor; the marker is not used.
     */
    ConfigBuilder(AccessMarker marker) {
        this();
    }
}
