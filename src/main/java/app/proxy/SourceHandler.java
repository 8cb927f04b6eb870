package app.proxy;

import okio.BufferedSource;

import org.jetbrains.annotations.NotNull;

/**
 *  Handles data read from an Okio BufferedSource
 */

public abstract class SourceHandler {
    /**
     * Subclasses read whatever they need from the given source.
     */
    public abstract void handle(@NotNull BufferedSource source);
}
