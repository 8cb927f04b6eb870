/*
 * Forwards the initialization result held in the reference to the observer.
 */
package com.briridor.playassure

import kotlin.jvm.internal.Ref

internal fun PlayAssureManager.reportInitializationComplete(result: Ref.ObjectRef<InitializationResult>) {
    config.playAssureObserver.initializationComplete(result.element)
}
