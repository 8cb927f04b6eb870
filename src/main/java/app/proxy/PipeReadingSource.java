package app.proxy;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

/**
 * Source that reads from the pipe's buffer, waiting until enough bytes are buffered
 * or the pipe's source is done
 */


public final class PipeReadingSource implements Source {
    public final PipeState pipe;

    public PipeReadingSource (PipeState pipe) {
        this.pipe = pipe;
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        if (pipe.closed) throw new IllegalStateException("reading closed source");
        // While upstream is still producing, a read returns only once the full byteCount is
        // buffered.
        while (!(pipe.sourceDone.get()) ) {
            synchronized (pipe.buffer) {
                if (pipe.buffer.request(byteCount)) {
                    return pipe.buffer.read(sink, byteCount);
                } else {
                    try {
                        // This waits at most 200 ms, so a missed notify delays the loop without
                        // blocking it.
                        pipe.buffer.wait(200);
                    } catch (InterruptedException e) {
                        // Interrupted while waiting for data, so end the read
                        return -1;
                    }
                }
            }
        }
        // Once upstream is done, whatever is buffered is returned, which may be fewer bytes, or -1
        // if the buffer is empty.
        return pipe.buffer.read(sink, byteCount);
    }

    @Override
    public final Timeout timeout() {
        // Reads from the buffer have no timeout
        return new Timeout();
    }

    @Override
    public final void close() {
        // After this, every read throws.
        pipe.buffer.clear();
        pipe.closed = true;
    }
}
