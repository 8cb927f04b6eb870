package app.proxy;

import java.util.concurrent.atomic.AtomicBoolean;

import okio.Buffer;
import okio.BufferedSource;
import okio.Source;

/**
 * Represents the set of vars used to manage a pipe source
 */

public final class PipeState {
     public final Source source;
     /**
      * This buffer is also the monitor that both pipe sources synchronize and wait on.
      */
     public final Buffer buffer = new Buffer();
     /**
      * Set once upstream reaches end of stream or is closed.
      */
     public final AtomicBoolean sourceDone = new AtomicBoolean();
     public boolean closed = false;

     public PipeState(BufferedSource source) {
          this.source = source;
     }
}
