// Stand-in for the maker's common library (com.briridor.common), which is not available here.
// Registration and licensing are a service that is not rebuilt: this stand-in never reports the
// SDK as licensed. Before registration it says "not registered" (0); a registration is refused and
// leaves that status unchanged.
package com.briridor.common

import android.content.Context
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger

object CommonFunctions {
    /** Status codes as the SDK reads them: 0 not registered, 1 licensed, 2/3 unlicensed, 4 pending. */
    const val NOT_REGISTERED = 0

    fun initializeBriridorCommonComponents(ctx: Context) {
        ISettingsRepository.getInstance(ctx)
    }

    fun checkBriridorCommonComponentsAuthenticationStatus(ctx: Context): Int =
        ISettingsRepository.getInstance(ctx).serverSettings.authenticationStatus

    fun registerBriridorCommonComponents(
        ctx: Context,
        serverUrl: String,
        publicKey: String,
        privateKey: String,
        userId: String,
        externalDeviceId: String?
    ) {
        // No licence server here: the registration is refused and nothing is registered.
        Logger.w("Registration of $userId at $serverUrl refused: no licence service is available")
    }

    fun releaseBriridorCommonComponents(ctx: Context) {
    }
}
