package app.proxy;

import java.util.concurrent.atomic.AtomicBoolean;

import okio.Buffer;
import okio.Source;

/**
 * Holds a source with its buffered bytes; closed is atomic so one compareAndSet can claim closing,
 * while done is a plain field.
 */
public final class PrefetchBuffer
{

    /**
     * Construct a new prefetch buffer around the given source.
     *
     * @param source The source to wrap.
     */
    public PrefetchBuffer(Source source) {
        this.source = source;
    }


    /**
     * The wrapped source.
     */
    public final Source source;

    /**
     * Set once the source has been closed
     */
    public final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Read buffer
     */
    public final Buffer buffer = new Buffer();

    /**
     * True if all data has been buffered
     */
    public boolean done = false;


}
