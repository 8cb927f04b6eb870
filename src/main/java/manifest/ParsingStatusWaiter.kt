package manifest

import com.briridor.common.manifeststream.ParsingStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Class offering the ability to suspend and wait for a status update and only continue once
 * the status has been set to a target value
 * @suppress
 */
internal class ParsingStatusWaiter(private val statusFlow: MutableStateFlow<ParsingStatus>) {

    suspend fun await() {
        // Returns at once for any status other than InProcess. Otherwise it suspends until Success
        // is emitted.
        if(statusFlow.value == ParsingStatus.InProcess) {
            statusFlow.first {
                it == ParsingStatus.Success
            }
        }
    }
}
