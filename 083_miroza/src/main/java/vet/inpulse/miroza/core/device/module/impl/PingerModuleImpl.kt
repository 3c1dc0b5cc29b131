/*
 * Sends a Ping in a loop on the given scope and counts how many in a row went without a Pong. That
 * count is published as a StateFlow: a Pong resets it to 0, and each failed wait adds 1. Nothing
 * runs until initialize is called, and the loop ends when that scope is cancelled.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.Ping
import vet.inpulse.miroza.core.protocol.message.Pong
import vet.inpulse.shared.log.LoggerInterface

internal class PingerModuleImpl(
    private val interactor: Interactor,
    private val milisecondsBetweenPings: Long = 2000L
) : PingerModule {
    private val _notAnsweredPings = MutableStateFlow(0)
    override val unansweredPings: StateFlow<Int> = _notAnsweredPings.asStateFlow()

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    override suspend fun initialize(scope: CoroutineScope) {
        scope.launch {
            while (isActive) {
                logger.v { "----> Ping" }
                // With no retries and a timeout equal to the interval, one lost Pong counts as
                // exactly one failure.
                val result = interactor.sendAndWaitForResponse(
                    message = Ping,
                    predicate = { it is Pong},
                    retries = 0L,
                    timeoutMillis = milisecondsBetweenPings
                ).map { it.message as Pong }

                if (result.isSuccess) {
                    logger.v { "<---- Pong" }
                    _notAnsweredPings.value = 0
                }

                if (result.isFailure) {
                    val unanswered = _notAnsweredPings.value + 1
                    logger.v { "unanswered pings: $unanswered" }
                    _notAnsweredPings.value = unanswered
                }

                // The delay comes after the wait, so with the default pings go out about 2 s apart
                // after a quick Pong and about 4 s apart after a timeout.
                delay(milisecondsBetweenPings)
            }
        }
    }
}
