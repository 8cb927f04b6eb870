/*
 * Creates a StringBuilder already holding the given text, ready for appending.
 */
package com.briridor.playassure;

public final class MessageBuilder {
    public static StringBuilder start(String initial) {
        StringBuilder sb = new StringBuilder();
        sb.append(initial);
        return sb;
    }
}
