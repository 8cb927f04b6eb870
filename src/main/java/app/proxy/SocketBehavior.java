/*
 * Ways a proxied socket can be treated, from staying open to disconnecting, shutting down,
 * resetting or failing at set points.
 */
package app.proxy;

public enum SocketBehavior {
    KEEP_OPEN,
    DISCONNECT_AT_END,
    UPGRADE_TO_SSL_AT_END,
    DISCONNECT_AT_START,
    DISCONNECT_AFTER_REQUEST,
    DISCONNECT_DURING_REQUEST_BODY,
    DISCONNECT_DURING_RESPONSE_BODY,
    FAIL_HANDSHAKE,
    SHUTDOWN_INPUT_AT_END,
    SHUTDOWN_OUTPUT_AT_END,
    NO_RESPONSE,

    RESET_STREAM_AT_START,

    EXPECT_CONTINUE,

    CONTINUE_ALWAYS,
}
