package app.proxy;

public final class IndexUtils {
    /** Returns index - 1; an index of 0 throws a NullPointerException. */
    public static int decrementIndex(int index) {
        // Negative input is not checked, so -1 returns -2.
        if (index == 0) {
            throw null;
        }
        else return index - 1;
    }
}
