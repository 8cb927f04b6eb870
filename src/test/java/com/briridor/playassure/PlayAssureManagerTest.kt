/*
 * Drives PlayAssureManager under Robolectric, checking engine states, initialization results, the
 * A/B choice, report finalization and session folder cleanup. One observer collects every engine
 * state and initialization result into lists and flags any report that arrives off the main
 * looper. Reports come asynchronously, so each test idles the main looper through idleUntil before
 * asserting. The A/B choice is set by a registry override written through the settings repository;
 * tearDown clears it, puts the server percentage back to 1.0 and shuts down the origin server, so
 * no test inherits another's settings.
 */
package com.briridor.playassure

import android.content.Context
import android.os.Looper
import app.storage.CacheStorage
import com.briridor.common.repository.interfaces.ISettingsRepository
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * PlayAssureManager with the licence stand-in (never licensed): a session stays Unregistered until
 * startupSDK, whose registration is refused.
 */
@RunWith(RobolectricTestRunner::class)
class PlayAssureManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val settings = ISettingsRepository.getInstance(context)
    private val origin = MockWebServer()
    /**
     * CopyOnWriteArrayList because reports may come from another thread while the test thread
     * reads the lists.
     */
    private val states = CopyOnWriteArrayList<PlayAssureEngineState>()
    private val results = CopyOnWriteArrayList<InitializationResult>()
    /**
     * Volatile, so a flag set on a reporting thread is seen by the test thread's assertFalse.
     */
    @Volatile private var reportedOffMainThread = false
    private val observer = object : SilentStatus() {
        override fun reportEngineStatusChanged(state: PlayAssureEngineState) {
            // Records the fault instead of throwing inside the callback, so that the test thread
            // can assert on it later.
            if (Looper.myLooper() != Looper.getMainLooper()) reportedOffMainThread = true
            states.add(state)
        }
        override fun initializationComplete(result: InitializationResult) {
            results.add(result)
        }
    }
    /**
     * Resolved from the origin server at first use; it is the URL managers are built with and
     * later compared with getStreamingUrl and the report.
     */
    private val sourceUrl by lazy { origin.url("/master.m3u8").toString() }

    /**
     * Each manager gets a fresh config bound to the shared observer, so all of its reports land in
     * states and results.
     */
    private fun config() = PlayAssureConfigImpl(observer, null, 0L, 5, 0, null, null, null, false, -1.0, 4, 10, 50, false)

    /** A manager whose A/B choice is fixed by the registry override ("1" PlayAssure, "0" streaming). */
    private fun manager(abOverride: String, url: String = sourceUrl): PlayAssureManager {
        // Written before construction, so the override is in place when the manager starts.
        settings.setRegistryValue(AB_KEY, abOverride)
        return PlayAssureManager(context, url, config())
    }

    /**
     * Wraps idleMainLooperUntil so that a timeout message lists the states seen so far.
     */
    private fun idleUntil(condition: () -> Boolean) = idleMainLooperUntil({ "condition not reached; states $states" }, condition)

    @After
    fun tearDown() {
        settings.setRegistryValue(AB_KEY, null)
        settings.serverSettings.abPlaybackPercentage = 1.0
        origin.shutdown()
    }

    @Test
    fun startedSessionIsUnregistered() {
        val manager = manager("1")
        idleUntil { states.isNotEmpty() }
        assertEquals(listOf(PlayAssureEngineState.Unregistered), states)
        assertFalse(reportedOffMainThread)
        // Override "1" gives a PlayAssure session, yet with no registration there is no streaming
        // URL, and shutdownSync must still reach Shutdown.
        assertTrue(manager.getPlayAssureSession())
        assertNull(manager.getStreamingUrl())
        manager.shutdownSync()
        idleUntil { PlayAssureEngineState.Shutdown in states }
    }

    @Test
    fun failedInitializationStepReachesObserver() {
        // A plain file where the app's external files folder goes: the cache root can't be made.
        val external = context.getExternalFilesDir(null)!!
        external.deleteRecursively()
        external.writeText("")
        // The finally removes the file, so later tests do not inherit a broken external files
        // path.
        try {
            // Built without a URL, the manager still initializes; the failure is expected as
            // ROOT_CREATION_FAILED with a single Errored state and no Unregistered.
            PlayAssureManager(context, config())
            idleUntil { results.isNotEmpty() }
            assertEquals(listOf(InitializationResult.ROOT_CREATION_FAILED), results)
            assertEquals(listOf(PlayAssureEngineState.Errored), states)
            assertFalse(reportedOffMainThread)
        } finally {
            external.delete()
        }
    }

    @Test
    fun initializeOnlyReportsUnregistered() {
        val manager = PlayAssureManager(context, config())
        idleUntil { states.isNotEmpty() }
        assertEquals(listOf(PlayAssureEngineState.Unregistered), states)
        // Without a URL, the source URL is expected to be empty.
        assertEquals("", manager.sourceURL)
    }

    @Test
    fun startupSdkChecksArgumentsAndStreamsSourceWhenRefused() {
        val manager = manager("0")
        idleUntil { states.isNotEmpty() }
        val args = listOf("http://localhost", "public", "private", "user")
        // Each pass blanks one of the four arguments in turn, and every pass must throw
        // IllegalArgumentException; the null device id in fifth place is accepted.
        for (i in args.indices) {
            val a = args.toMutableList().also { it[i] = "" }
            try {
                manager.startupSDK(a[0], a[1], a[2], a[3], null)
                fail("empty argument $i accepted")
            } catch (expected: IllegalArgumentException) {
            }
        }
        // With every argument filled, the "0" override leaves a streaming session: Started follows
        // Unregistered and the streaming URL is the source URL itself.
        manager.startupSDK(args[0], args[1], args[2], args[3], null)
        idleUntil { PlayAssureEngineState.Started in states }
        assertEquals(listOf(PlayAssureEngineState.Unregistered, PlayAssureEngineState.Started), states)
        assertEquals(sourceUrl, manager.getStreamingUrl())
    }

    @Test
    fun registryOverrideDecidesAbChoice() {
        settings.setRegistryValue(AB_KEY, "0")
        // "0" declines and "1" accepts even with the server percentage at 0, so a valid override
        // wins over the server; "-1" and non-numeric text decline.
        assertFalse(PlayAssureManager.usePlayAssurePlaybackforABTesting(context))
        settings.setRegistryValue(AB_KEY, "1")
        settings.serverSettings.abPlaybackPercentage = 0.0
        assertTrue(PlayAssureManager.usePlayAssurePlaybackforABTesting(context))
        settings.setRegistryValue(AB_KEY, "-1")
        assertFalse(PlayAssureManager.usePlayAssurePlaybackforABTesting(context))
        settings.setRegistryValue(AB_KEY, "not a number")
        assertFalse(PlayAssureManager.usePlayAssurePlaybackforABTesting(context))
        // A percentage between 0 and 1 is drawn: the choices are not those of a fixed seed.
        settings.setRegistryValue(AB_KEY, "0.5")
        // Matching the 32 draws of Random(0) would point to a fixed seed; at 0.5 each, an honest
        // random match has odds of 1 in 2^32.
        val fixedSeed = Random(0)
        val choices = List(32) { PlayAssureManager.usePlayAssurePlaybackforABTesting(context) }
        assertNotEquals(List(32) { fixedSeed.nextDouble() < 0.5 }, choices)
        // An empty override falls back to the server percentage, here 1.0, which accepts.
        settings.setRegistryValue(AB_KEY, "")
        settings.serverSettings.abPlaybackPercentage = 1.0
        assertTrue(PlayAssureManager.usePlayAssurePlaybackforABTesting(context))
    }

    @OptIn(ExperimentalTime::class)
    @Test
    fun lookUpsRefuseEmptyUrl() {
        val manager = PlayAssureManager(context, config())
        // Both suspend look-ups are tried in turn with an empty URL, and each must throw
        // IllegalArgumentException.
        for (lookUp in listOf<suspend () -> Any?>({ manager.findStreamItem("") }, { manager.findSourceURL("") })) {
            try {
                runBlocking { lookUp() }
                fail("empty url accepted")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun reportIsFinalizedOnceAfterShutdown() {
        val manager = manager("1")
        idleUntil { states.isNotEmpty() }
        val live = manager.report()
        // While live, the report shows the session unfinalized, the source URL, and -1.0 for the
        // download elapse.
        assertEquals(0, live["play_session_finalized"])
        assertEquals(sourceUrl, live["play_manifest_url"])
        assertEquals(-1.0, live["play_pam_download_elapse"])
        manager.shutdownSync()
        idleUntil { PlayAssureEngineState.Shutdown in states }
        // After shutdown the first report is marked finalized and every later one is empty, so the
        // final report is handed out only once.
        assertEquals(1, manager.report()["play_session_finalized"])
        assertTrue(manager.report().isEmpty())
    }

    @Test
    fun refusedPlayAssureSessionShutsDownAndRemovesItsFolder() {
        val manager = manager("1")
        idleUntil { states.isNotEmpty() }
        // The path is taken before startupSDK, from the session id of the manager's cache.
        val folder = File("${CacheStorage.rootPath}/${manager.cacheManager.sessionId}")
        // Unlike the "0" case above, override "1" with a refused registration shuts the session
        // down instead of streaming.
        manager.startupSDK("http://localhost", "public", "private", "user", "device")
        idleUntil { manager.getEngineStatus() == PlayAssureEngineState.Shutdown }
        // The folder made for the session goes once the wait (3 s) for the player's final report ends.
        assertTrue(folder.exists())
        idleUntil { !folder.exists() }
        // Only Unregistered and Shutdown are expected: this path reports no Started.
        assertEquals(listOf(PlayAssureEngineState.Unregistered, PlayAssureEngineState.Shutdown), states)
    }

    @Test
    fun engineStatusFollowsInitialization() {
        val manager = PlayAssureManager(context, config())
        idleUntil { states.isNotEmpty() }
        assertEquals(PlayAssureEngineState.Unregistered, manager.getEngineStatus())
        // Both complete and networkUnacceptable are expected false after initialization alone.
        assertFalse(manager.complete)
        assertFalse(manager.networkUnacceptable)
    }

    private companion object {
        const val AB_KEY = "a_b_playback_percentage_override"
    }
}
