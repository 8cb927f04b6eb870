package app.proxy;

import java.io.IOException;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

/**
 * Source that reads from the pipe's source and copies every byte read into the pipe's buffer,
 * waking up any thread waiting on that buffer
 */

public final class PipeForwardingSource implements Source {
    public final PipeState pipe;

    public PipeForwardingSource (PipeState pipe) {
        this.pipe = pipe;
    }

    @Override

    public final long read(Buffer sink, long byteCount) throws IOException {
        // The upstream read appends to the sink, so the new bytes are its last bytesRead bytes.
        final long bytesRead = pipe.source.read(sink, byteCount);
        if (bytesRead > 0) {
            synchronized (pipe.buffer) {
                // Example: the sink ends at 14 bytes after reading 4, so the copy starts at offset
                // 10.
                sink.copyTo(pipe.buffer, sink.size() - bytesRead, bytesRead);
                pipe.buffer.notifyAll();
            }
        } else {
            // Waiters are woken on end of stream too; they also poll every 200 ms, so they still
            // see sourceDone after it is set.
            synchronized (pipe.buffer) {
                pipe.buffer.notifyAll();
            }
            pipe.sourceDone.set(true);
        }
        return bytesRead;
    }

    @Override
    public final Timeout timeout() {
        return pipe.source.timeout();
    }

    @Override
    public final void close() throws IOException {
        pipe.source.close();
        // The done flag is set before notifying, so woken readers stop waiting.
        pipe.sourceDone.set(true);
        synchronized (pipe.buffer) {
            pipe.buffer.notifyAll();
        }
    }
}
