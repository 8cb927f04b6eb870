// Stand-in for the maker's event repository (com.briridor.common.repository.interfaces), which is not
// available here. The analytics upload service is not rebuilt: events are kept in memory and logged.
package com.briridor.common.repository.interfaces

import android.content.Context
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory
import com.briridor.common.utility.Logger

interface IEventRepository {
    fun createDownloadErrorEvent(sessionId: String?, url: String?, error: PlayAssureErrorCategory.DefaultError)
    fun createDownloadWarningEvent(sessionId: String?, url: String?, error: PlayAssureErrorCategory.DefaultError)
    fun createPlayStatsEvent(data: PlayStatsEventData)

    companion object {
        private val instance = EventRepository()

        @JvmStatic
        fun getInstance(ctx: Context): IEventRepository = instance
    }
}

/** Keeps the events it is given, in order. */
class EventRepository : IEventRepository {
    val events = mutableListOf<Any>()

    private fun record(kind: String, event: Any) {
        synchronized(events) { events.add(event) }
        Logger.i("$kind event: $event")
    }

    override fun createDownloadErrorEvent(sessionId: String?, url: String?, error: PlayAssureErrorCategory.DefaultError) =
        record("Download error", error)

    override fun createDownloadWarningEvent(sessionId: String?, url: String?, error: PlayAssureErrorCategory.DefaultError) =
        record("Download warning", error)

    override fun createPlayStatsEvent(data: PlayStatsEventData) = record("Play stats", data.data)
}
