/*
 * Runs the manager's startup steps in order as a suspend function: common components first, then
 * system resources, then the web server for play assure sessions, then the authentication check,
 * then processing when a source URL is set. Each failure path fills in a location, message and
 * code, reports them through the event repository and notifies listeners on the main dispatcher.
 * Every exit path sets initializeJob to null.
 */
package com.briridor.playassure

import android.content.Context
import com.briridor.common.CommonFunctions
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory.DefaultError
import com.briridor.common.data.events.errorcategories.PlayAssureErrorCategory.PlayAssureErrorCode
import com.briridor.common.utility.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Perform PlayAssureManager initialization
 */
internal suspend fun PlayAssureManager.runInitialization()
{
    var errorLocation: StackTraceElement? = null
    var errorMessage = ""
    var errorCode = PlayAssureErrorCode.PARAMETER_ERROR

    // Reads the errorLocation, errorMessage and errorCode captured above, so callers must set all
    // three before calling it. With no event repository, the details are logged instead.
    fun reportError()
    {
        eventRepository?.createDownloadErrorEvent(
            null,
            null,
            DefaultError(
                errorLocation?.fileName,
                errorLocation?.lineNumber,
                errorCode,
                errorMessage
            )
        )
            ?: Logger.Forest.e("Unable to create download error event: Source ${errorLocation?.fileName} (${errorLocation?.lineNumber}) $errorCode $errorMessage")
    }

    try {
        val applicationContext: Context = context.applicationContext
        CommonFunctions.initializeBriridorCommonComponents(applicationContext)
    } catch (e: Exception) {
        // Frame 0 of a new Throwable points at this code. It supplies the file name and line
        // number that are reported with the error.
        errorLocation = Throwable().stackTrace[0]
        errorMessage = "Unable to start PlayAssureManager. Exception raised initializing Briridor Common Components: ${e.message}"
        errorCode = PlayAssureErrorCode.PARAMETER_ERROR
        Logger.Forest.e(errorMessage)
        _engineStatus = PlayAssureEngineState.Errored
        reportError()
        withContext(Dispatchers.Main) {
            notifyStartupFailed()
        }
    }

    // Stops initialization after the catch above has marked the engine as errored.
    if(_engineStatus == PlayAssureEngineState.Errored)
    {
        initializeJob = null
        return
    }

    val result: InitializationResult = initializeSystemResources()
    // The web server is started only for play assure sessions. Other sessions go straight to the
    // authentication check.
    if(result == InitializationResult.SUCCESS)
    {
        if(playAssureSession)
        {
            val webServerResult: InitializationResult = startWebServer()
            if(webServerResult != InitializationResult.SUCCESS)
            {
                errorLocation = Throwable().stackTrace[0]
                errorMessage = "Error Starting Web Server"
                errorCode = PlayAssureErrorCode.WEB_SERVER_STARTUP_FAILURE
            }
            if (webServerResult != InitializationResult.SUCCESS)
            {
                reportError()
                withContext(Dispatchers.Main) {
                    notifyStartupResult(webServerResult)
                }
                initializeJob = null
                return
            }
        }
    }
    else
    {
        errorLocation = Throwable().stackTrace[0]
        errorMessage = "Error Initializing System Resources"
        errorCode = PlayAssureErrorCode.PARAMETER_ERROR
        reportError()
        withContext(Dispatchers.Main) {
            notifyStartupResult(result)
        }
        initializeJob = null
        return
    }

    // Only status 1 goes on to processing. Statuses 0 and 4 mark the engine unregistered, 2 and 3
    // mark it unlicensed and shut it down, and any other value returns with no notification.
    val authStatus = CommonFunctions.checkBriridorCommonComponentsAuthenticationStatus(context)
    Logger.Forest.d("Authentication Status: $authStatus")
    // Status 0 and 4 leave the engine unregistered
    if(authStatus == 0 || authStatus == 4)
    {
        _engineStatus = PlayAssureEngineState.Unregistered
        // An unregistered engine is reported as an error only when a source URL was given.
        // Otherwise listeners are only told that it is unregistered.
        if (sourceURL.isNotEmpty()) {
            errorLocation = Throwable().stackTrace[0]
            errorMessage = "Error Registering PlayAssure"
            errorCode = PlayAssureErrorCode.NOT_AUTHENTICATED
            reportError()
        }
        withContext(Dispatchers.Main) {
            notifyUnregistered()
        }
        initializeJob = null
        return
    }
    // Status 2 and 3 leave the engine unlicensed
    if(authStatus == 2 || authStatus == 3)
    {
        errorLocation = Throwable().stackTrace[0]
        errorMessage = "No Valid License Provided. PlayAssure Manager has only been initialized and will now shutdown."
        errorCode = PlayAssureErrorCode.NOT_AUTHENTICATED
        Logger.Forest.e(errorMessage)
        _engineStatus = PlayAssureEngineState.Unlicensed
        reportError()
        withContext(Dispatchers.Main) {
            notifyUnlicensed()
        }
        // Shutdown runs only after listeners have been told on the main dispatcher that the engine
        // is unlicensed.
        shutdown()
        initializeJob = null
        return
    }
    // Any status other than 1 ends initialization here
    if(authStatus != 1)
    {
        initializeJob = null
        return
    }

    // Without a source URL the manager stops after initializing. With one, processing starts, and
    // play assure sessions also register this manager as the play stats reporter for the streaming
    // URL.
    if(sourceURL.isNotEmpty())
    {
        startSDKProcessing()
        if (playAssureSession) {
            PlayStatsEventData.registerReporter(getStreamingUrl(), this)
        }
    }
    else
    {
        Logger.Forest.w("No source url provided, initializing only and shutting down PlayAssure manager.")
        shutdown()
        initializeJob = null
        return
    }
    initializeJob = null
}
