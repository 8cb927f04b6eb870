/*
 * Holds the outcome of a cache download as an immutable pair of a success flag and a byte count,
 * and gives it value semantics: two results are equal exactly when both fields match, and hashCode
 * and toString are built from the same two fields.
 */
package app.cache;

import com.briridor.playassure.MessageBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CacheResult {

    public final boolean success;

    public final long bytesDownloaded;

    public CacheResult(final boolean success, final long bytesDownloaded) {
        this.success = success;
        this.bytesDownloaded = bytesDownloaded;
    }

    @Override
    @NotNull
    public final String toString() {
        StringBuilder builder = MessageBuilder.start("CacheResult(success=");
        builder.append(this.success);
        builder.append(", bytesDownloaded=");
        builder.append(this.bytesDownloaded);
        builder.append(')');
        return builder.toString();
    }

    @Override
    public final int hashCode() {
        int result = this.success ? 1 : 0;
        // Mixes the flag in as 0 or 1 times 31 on top of the count's hash, so a successful 10-byte
        // result hashes to Long.hashCode(10) + 31 = 41 and a failed one to 10.
        return Long.hashCode(this.bytesDownloaded) + result * 31;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CacheResult)) {
            return false;
        }
        if (this.success != ((CacheResult) other).success) {
            return false;
        }
        if (this.bytesDownloaded != ((CacheResult) other).bytesDownloaded) {
            return false;
        }
        return true;
    }
}
