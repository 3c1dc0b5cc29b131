package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.log.mirozaLogModule

/**
 * Falls back to an empty logger name if the class has no simple name.
 */
private val logger = mirozaLogModule.getLogger(Device::class.simpleName ?: "")

/**
 * Disconnects the device once [PingerModule.unansweredPings] reaches
 * [unansweredLimit].
 *
 * The supervising coroutine is launched in [scope].
 */
fun Device.autoDisconnectOnPingLimit(
    scope: CoroutineScope,
    module: PingerModule,
    unansweredLimit: Int
) {
    logger.t { "Launching ping supervisor. unansweredLimit: $unansweredLimit" }
    scope.launch {
        logger.t { "Observing unanswered pings..." }
        module.unansweredPings
            .onEach { logger.v { "unanswered: $it, unansweredLimit: $unansweredLimit" } }
            .filter { it >= unansweredLimit }
            .collect {
                logger.i { "Disconnecting: Failed to receive PINGs from device" }
                disconnect()
            }
    }
}

/**
 * Runs [op] in [connectionScope] and maps the outcome to a [StartAcquisitionResult].
 * A missing scope or any exception thrown by [op] yields [StartAcquisitionResult.Failed].
 */
suspend fun tryToStartAcquisition(
    connectionScope: CoroutineScope?,
    op: suspend (CoroutineScope) -> Unit
): StartAcquisitionResult {
    // CancellationException is an Exception, so a cancelled connection scope during op also
    // returns Failed instead of propagating cancellation to the caller.
    return try {
        // op runs directly in the caller's coroutine, not as a child launched in scope.
        val scope = checkNotNull(connectionScope) { "ConnectionScope cannot be null when starting an acquisition" }
        op(scope)
        StartAcquisitionResult.Success
    } catch (e: Exception) {
        StartAcquisitionResult.Failed(e)
    }
}
