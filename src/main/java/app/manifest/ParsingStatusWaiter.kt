package app.manifest

import com.briridor.common.manifeststream.ParsingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Block that, while parsing is still in process, suspends until [statusFlow] reports success. */
fun awaitParsing(statusFlow: MutableStateFlow<ParsingStatus>): suspend CoroutineScope.() -> Unit = {
    if (statusFlow.value == ParsingStatus.InProcess) {
        // Only Success ends the wait. If the status never becomes Success, the caller stays
        // suspended.
        statusFlow.first { it == ParsingStatus.Success }
    }
}
