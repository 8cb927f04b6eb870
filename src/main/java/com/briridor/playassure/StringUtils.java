/*
 * Appends two strings to a caller-supplied builder and returns its whole contents, earlier text
 * included.
 */
package com.briridor.playassure;

public final class StringUtils {

    public static String concatTwo(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }
}
