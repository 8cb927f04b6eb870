/*
 * Outcomes of initialization: success or one of five failure kinds.
 */
package com.briridor.playassure

enum class InitializationResult {
    SUCCESS, FILE_SYSTEM_UNAVAILABLE, ROOT_DIRECTORY_UNAVAILABLE, ROOT_CREATION_FAILED, LOCALHOST_UNAVAILABLE, UNABLE_TO_START_SERVER
}
