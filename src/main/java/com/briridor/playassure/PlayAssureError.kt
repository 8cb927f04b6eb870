/*
 * Error categories covering network, parameter, proxy start, manifest parsing, authentication and
 * playback failures.
 */
package com.briridor.playassure

enum class PlayAssureError {
    NetworkError,
    ParameterError,
    ProxyStartFailureError,
    ManifestParsingFailureError,
    SubManifestParsingFailureError,
    NotAuthenticatedError,
    PlaybackFailureError
}
